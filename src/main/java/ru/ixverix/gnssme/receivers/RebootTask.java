/*
 * Background job that sends one HTTP GET to the device at the stored address and shows a toast
 * when the request succeeds. Kind 0 requests /reboot and logs each step; any other kind requests
 * /rebootnav and stays silent on failure.
 */
package ru.ixverix.gnssme.receivers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import ru.ixverix.gnssme.util.HTTPClient;

public final class RebootTask implements Runnable {

    /**
     * Selects the endpoint: 0 means /reboot, and every other value falls to the default branch.
     */
    private final int kind;
    private final Context context;
    private final String address;

    public RebootTask(int kind, Context context, String address) {
        this.kind = kind;
        this.address = address;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                try {
                    var url = "http://" + address + "/reboot";
                    Log.d("DeviceRebootReceiver", "HTTP запрос: " + url);
                    var result = HTTPClient.ClientHolder.INSTANCE.get(url, null);
                    // run executes on a worker thread, so the toast is posted to the main looper,
                    // where Android UI calls must happen.
                    var handler = new Handler(Looper.getMainLooper());
                    // Only a successful result shows a toast; an unsuccessful one is only logged.
                    if (result.success) {
                        handler.post(() -> {
                            Toast.makeText(context,
                                    "Устройство перезагружается...",
                                    Toast.LENGTH_LONG).show();
                        });
                        Log.d("DeviceRebootReceiver", "Успешно");
                    } else {
                        Log.e("DeviceRebootReceiver", "Ошибка: " + result.getErrorString(context));
                    }
                } catch (Exception e) {
                    Log.e("DeviceRebootReceiver", "Исключение", e);
                }
            }
            default -> {
                try {
                    var url = "http://" + address + "/rebootnav";
                    var result = HTTPClient.ClientHolder.INSTANCE.get(url, null);
                    var handler = new Handler(Looper.getMainLooper());
                    if (result.success) {
                        handler.post(() -> {
                            Toast.makeText(context, "Модуль навигации перезагружен", Toast.LENGTH_LONG).show();
                        });
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
