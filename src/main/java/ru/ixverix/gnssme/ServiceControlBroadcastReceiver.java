/*
 * Turns a start or stop broadcast into a call on the application's service manager by comparing
 * the action with the two string resources. Any other action throws, and an intent with no action
 * fails in requireNonNull.
 */
package ru.ixverix.gnssme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public class ServiceControlBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GNSSmeApplication app = (GNSSmeApplication) context.getApplicationContext();

        String action = Objects.requireNonNull(intent.getAction());
        if (action.equals(context.getString(R.string.start_service_intent))) {
            app.nmeaServiceManager.startService();
        } else if (action.equals(context.getString(R.string.stop_service_intent))) {
            app.nmeaServiceManager.stopService();
        } else {
            throw new RuntimeException("unknown action " + action);
        }
    }
}
