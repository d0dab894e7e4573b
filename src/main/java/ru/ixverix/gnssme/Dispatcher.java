package ru.ixverix.gnssme;

import android.location.Criteria;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one started part of NMEABackgroundService. For the mock provider: the enabled flag, the
 * parser, the LocationManager and the location consumer. For the UDP server: the running flag,
 * the runner, its future and the executor.
 */
public final class Dispatcher {

    public Object readyAsyncCalls;
    public Object runningAsyncCalls;
    public Object runningSyncCalls;
    public Object executorServiceOrNull;

    /**
     * Adds and enables the GPS test provider, then sets the flag. Throws SecurityException when
     * the app is not the mock location app.
     */
    public void enable() {
        var lm = (LocationManager) executorServiceOrNull;
        lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((AtomicBoolean) readyAsyncCalls).set(true);
    }

    /**
     * Clears the flag and removes the test provider, which may never have been added.
     */
    public void disable() {
        ((AtomicBoolean) readyAsyncCalls).set(false);
        var lm = (LocationManager) executorServiceOrNull;
        try {
            lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
    }
}
