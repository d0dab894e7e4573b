package ru.ixverix.gnssme;

import android.location.Criteria;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one started part of NMEABackgroundService. For the mock provider: the enabled flag
 * (active), the parser (worker), the location consumer (output) and the LocationManager
 * (backend). For the UDP server: the running flag, the runner, its future and the executor.
 */
public final class ServicePart {

    public AtomicBoolean active;
    public Object worker;
    public Object output;
    public Object backend;

    /**
     * Adds and enables the GPS test provider, then sets the flag. Throws SecurityException when
     * the app is not the mock location app.
     */
    public void enable() {
        var lm = (LocationManager) backend;
        lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        active.set(true);
    }

    /**
     * Clears the flag and removes the test provider, which may never have been added.
     */
    public void disable() {
        active.set(false);
        var lm = (LocationManager) backend;
        try {
            lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
    }
}
