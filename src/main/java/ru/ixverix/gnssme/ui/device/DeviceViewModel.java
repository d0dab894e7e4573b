/*
 * Turns device reports into LiveData fields for observers: updateInfo copies identity, firmware
 * and timing data, updateLocation copies the fix, and updateSatellites passes satellites to the
 * shared parent. A null argument to any of them resets the matching fields to zeros and empty
 * strings, which resetConnectionStatus uses to blank everything at once. Each non-null update sets
 * connectionStatus to true through setValue, which LiveData allows only on the main thread. The
 * other fields use postValue and reach observers later on that thread.
 */
package ru.ixverix.gnssme.ui.device;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import ru.ixverix.gnssme.nmea.Info;
import ru.ixverix.gnssme.nmea.Location;
import ru.ixverix.gnssme.nmea.Satellites;
import ru.ixverix.gnssme.ui.DeviceSharedViewModel;

public class DeviceViewModel extends DeviceSharedViewModel {
    public final MutableLiveData<Double> latitude = new MutableLiveData<>(0.0);
    public final MutableLiveData<Double> longitude = new MutableLiveData<>(0.0);
    public final MutableLiveData<Double> altitude = new MutableLiveData<>(0.0);
    public final MutableLiveData<Float> speed = new MutableLiveData<>(0.0F);
    public final MutableLiveData<Integer> status = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> timeToWiFi = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> timeToLocation = new MutableLiveData<>(0);
    public final MutableLiveData<Long> time = new MutableLiveData<>(0L);
    public final MutableLiveData<String> id = new MutableLiveData<>("");
    public final MutableLiveData<String> version = new MutableLiveData<>("");
    public final MutableLiveData<String> nextVersion = new MutableLiveData<>("");
    public final MutableLiveData<String> aGPS = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> connectionStatus = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> serviceStatus = new MutableLiveData<>();
    /**
     * Wall-clock millis of the last non-null info. It starts at 0, so the first null info after
     * creation resets status at once.
     */
    public long statusChanged;

    public final void resetConnectionStatus() {
        // Set to false first; the null calls below never set it back to true.
        connectionStatus.setValue(false);
        // Status itself may survive this call if info arrived within the last 20 seconds.
        updateInfo(null);
        updateLocation(null);
        // Calls the parent directly; with null the override would add nothing.
        super.updateSatellites(null);
    }

    public final synchronized void updateInfo(Info info) {
        String id = "", version = "", nextVersion = "", aGPS = "", deviceAddress = "";
        int timeToWiFi = 0, timeToLocation = 0;
        long now = System.currentTimeMillis();
        if (info == null) {
            // Keeps the last status for 20 seconds after the latest info. Example: with info at
            // 100000 ms, a null at 110000 keeps it and a null at 125000 posts 0.
            if (Math.abs(now - statusChanged) > 20000) {
                this.status.postValue(0);
            }
        } else {
            id = info.id;
            version = info.fwVersion;
            nextVersion = info.fwNewVersion;
            aGPS = info.aGPSDate;
            deviceAddress = info.source;
            timeToWiFi = info.timeToWiFi;
            timeToLocation = info.timeToLocation;
            statusChanged = now;
            this.status.postValue(info.status);
            this.connectionStatus.setValue(true);
        }
        this.id.postValue(id);
        this.version.postValue(version);
        this.nextVersion.postValue(nextVersion);
        this.aGPS.postValue(aGPS);
        this.deviceAddress.postValue(deviceAddress);
        this.timeToWiFi.postValue(timeToWiFi);
        this.timeToLocation.postValue(timeToLocation);
    }

    public final void updateLocation(Location location) {
        String source = "";
        double lat = 0.0, lon = 0.0, alt = 0.0;
        float spd = 0.0F, acc = 0.0F, drms = 0.0F;
        long time = 0;
        if (location != null) {
            source = location.getSource();
            lat = location.getLatitude();
            lon = location.getLongitude();
            alt = location.getAltitude();
            spd = location.getSpeed();
            acc = location.getAccuracy();
            Bundle ext = location.getExtras();
            if (ext != null) {
                // A missing key gives positive infinity, as does a missing Bundle below; only a
                // null location leaves drms at 0.
                drms = ext.getFloat("drms", Float.POSITIVE_INFINITY);
            } else {
                drms = Float.POSITIVE_INFINITY;
            }
            time = location.getTime();
            this.connectionStatus.setValue(true);
        }
        this.deviceAddress.postValue(source);
        this.latitude.postValue(lat);
        this.longitude.postValue(lon);
        this.altitude.postValue(alt);
        this.speed.postValue(spd);
        // The fix accuracy is published under the parent's hdop field.
        this.hdop.postValue(acc);
        this.drms.postValue(drms);
        this.time.postValue(time);
    }

    @Override
    public final void updateSatellites(Satellites satellites) {
        super.updateSatellites(satellites);
        if (satellites != null) {
            this.connectionStatus.setValue(true);
        }
    }
}
