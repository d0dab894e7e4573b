/*
 * Holds observable device state shared between screens: the device address, two accuracy values
 * and the current satellite set, each exposed as LiveData that observers subscribe to. A static
 * helper turns a numeric connection state into the string resource to show.
 */
package ru.ixverix.gnssme.ui;

import androidx.annotation.StringRes;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.Set;

import ru.ixverix.gnssme.R;
import ru.ixverix.gnssme.nmea.Satellite;
import ru.ixverix.gnssme.nmea.Satellites;

public class DeviceSharedViewModel extends ViewModel {
    public final MutableLiveData<String> deviceAddress;
    public final MutableLiveData<Float> hdop;

    public final MutableLiveData<Set<Satellite>> satellites;

    public final MutableLiveData<Float> drms;

    @StringRes
    public static int getStatusResourceString(int state) {
        int resourceId;

        // States 0 through 9 each map to one message; for example 3 yields the rebooting text,
        // while 10 or -1 fall to the default and return 0, which is no valid resource id, so
        // callers must check it.
        switch (state) {
            case 0:
                resourceId = R.string.text_not_connected;
                break;

            case 1:
                resourceId = R.string.text_connected;
                break;

            case 2:
                resourceId = R.string.text_con_satellites;
                break;

            case 3:
                resourceId = R.string.text_rebooting;
                break;

            case 4:
                resourceId = R.string.text_fw_downloading;
                break;

            case 5:
                resourceId = R.string.text_fw_upgrading;
                break;

            case 6:
                resourceId = R.string.text_location_spoofing;
                break;

            case 7:
                resourceId = R.string.text_parameters_received;
                break;

            case 8:
                resourceId = R.string.text_server_not_available;
                break;

            case 9:
                resourceId = R.string.text_too_many_requests;
                break;

            default:
                resourceId = 0;
        }

        return resourceId;
    }

    public DeviceSharedViewModel() {
        // Every holder starts with a non-null value so observers never receive null at first.
        deviceAddress = new MutableLiveData<>("");
        hdop = new MutableLiveData<>(0.0f);
        drms = new MutableLiveData<>(0.0f);
        satellites = new MutableLiveData<>(Collections.emptySet());
    }

    public void updateSatellites(final Satellites update) {
        Set<Satellite> set = null == update
                ? Collections.emptySet()
                : update.satellites;

        // postValue lets this run from a background thread; a null update posts an empty set
        // rather than null.
        satellites.postValue(set);
    }
}
