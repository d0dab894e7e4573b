package ru.ixverix.gnssme;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts and stops NMEABackgroundService; started follows the service's code 1 messages.
 */
public final class NMEAServiceManager {

    public final AtomicBoolean started = new AtomicBoolean();

    private final Context context;

    public NMEAServiceManager(final Context context) {
        this.context = context;
    }

    /**
     * Only a service that is not running is sent the start action: a running one would start its
     * parts again on the ports that it holds.
     */
    public void startService() {
        if (!started.get()) {
            context.startForegroundService(intent(R.string.start_service_intent));
        }
    }

    /**
     * Only a running service is sent the stop action: a service that is not running takes its
     * first command as a start, whatever its action.
     */
    public void stopService() {
        if (started.get()) {
            context.startService(intent(R.string.stop_service_intent));
        }
    }

    private Intent intent(int action) {
        return new Intent(context, NMEABackgroundService.class).setAction(context.getString(action));
    }
}
