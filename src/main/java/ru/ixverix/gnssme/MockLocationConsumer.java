package ru.ixverix.gnssme;

import android.location.LocationManager;
import android.os.SystemClock;

import java.util.function.Consumer;

import ru.ixverix.gnssme.nmea.Location;

/**
 * While the provider is enabled, sets each parsed location on the GPS test provider.
 */
public final class MockLocationConsumer implements Consumer {

    private final ServicePart provider;
    private final LocationManager lm;

    public MockLocationConsumer(final ServicePart provider, final LocationManager lm) {
        this.provider = provider;
        this.lm = lm;
    }

    @Override
    public final void accept(Object message) {
        if (message instanceof Location && provider.active.get()) {
            // the test provider takes only complete locations, which carry the elapsed time
            var fix = new android.location.Location((Location) message);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }
}
