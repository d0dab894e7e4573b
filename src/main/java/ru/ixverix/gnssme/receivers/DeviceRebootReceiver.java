/*
 * Broadcast handler that reads the last device address from the private "device_prefs" preferences
 * and starts a full device reboot request, RebootTask kind 0, on a background thread.
 */
package ru.ixverix.gnssme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Обработчик broadcast Intent
 */
public class DeviceRebootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("DeviceRebootReceiver", "Получен broadcast: " + intent.getAction());

        // Получаем последний адрес устройства из SharedPreferences
        String address = null;
        try {
            var sp = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
            address = sp.getString("last_device_address", null);
        } catch (Exception e) {
            Log.e("DeviceRebootReceiver", "Ошибка чтения", e);
        }

        // A read error is logged and then handled like a missing address: a long toast asks the
        // user to connect first, and no request is sent.
        if (address == null || address.isEmpty()) {
            Toast.makeText(context,
                    "Адрес устройства не найден.\n" +
                    "Сначала откройте приложение и подключитесь к устройству.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("DeviceRebootReceiver", "Адрес устройства: " + address);

        // Отправляем HTTP запрос в отдельном потоке
        new Thread(new RebootTask(0, context, address)).start();
    }
}
