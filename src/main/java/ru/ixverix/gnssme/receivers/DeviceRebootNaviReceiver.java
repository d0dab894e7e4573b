/*
 * Broadcast handler that reads the last stored device address and, if one is present, requests a
 * navigation-module reboot by starting RebootTask kind 1 on a new thread.
 */
package ru.ixverix.gnssme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeviceRebootNaviReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String address = null;
        try {
            var sp = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
            address = sp.getString("last_device_address", null);
        } catch (Exception e) {
        }
        // Any failure while reading preferences leaves address null, so that case also ends here
        // with a toast and no request.
        if ((address == null) || address.isEmpty()) {
            Toast.makeText(context,
                    "Адрес устройства не найден.\n" +
                    "Сначала откройте приложение и подключитесь к устройству.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        new Thread(new RebootTask(1, context, address)).start();
    }
}
