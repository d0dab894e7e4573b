/*
 * Publishes location quality and heading: accuracy goes to the parent's hdop field, the drms extra
 * goes to drms, and bearing goes to angle only while moving.
 */
package ru.ixverix.gnssme.ui.satellites;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import ru.ixverix.gnssme.nmea.Location;
import ru.ixverix.gnssme.ui.DeviceSharedViewModel;

public class SatellitesViewModel extends DeviceSharedViewModel {
    public final MutableLiveData<Float> angle = new MutableLiveData<>(0.0F);

    public final void updateLocation(Location location) {
        float accuracy = 0.0F, drms = 0.0F;
        if (location != null) {
            // At speed 2 or below the bearing is not posted, so angle keeps the last heading; a
            // null location also leaves it unchanged.
            if (location.getSpeed() > 2.0F) {
                this.angle.postValue(location.getBearing());
            }
            accuracy = location.getAccuracy();
            Bundle ext = location.getExtras();
            if (ext != null) {
                // A missing key or Bundle gives positive infinity; a null location gives 0.
                drms = ext.getFloat("drms", Float.POSITIVE_INFINITY);
            } else {
                drms = Float.POSITIVE_INFINITY;
            }
        }
        this.hdop.postValue(accuracy);
        this.drms.postValue(drms);
    }
}
