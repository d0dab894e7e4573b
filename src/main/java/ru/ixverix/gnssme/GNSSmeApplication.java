package ru.ixverix.gnssme;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ru.ixverix.gnssme.nmea.Info;
import ru.ixverix.gnssme.nmea.Message;
import ru.ixverix.gnssme.util.Updater;

/**
 * Passes messages from the service, the workers and the receivers to the screens. Codes: 0 NMEA
 * messages, 1 service started or stopped, 2 device disconnected, 3 a log line, 4 an update is
 * available, 255 an error.
 */
public class GNSSmeApplication extends Application {

    private final Map<Integer, Consumer<Object>> handlers = new ConcurrentHashMap<>();
    private Handler mainHandler;
    private String lastDeviceAddress;

    public NMEAServiceManager nmeaServiceManager;
    /** Id and firmware version of the latest Info from the device. */
    public final AtomicReference<String> deviceID = new AtomicReference<>("");
    public final AtomicReference<String> deviceVersion = new AtomicReference<>("");

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        nmeaServiceManager = new NMEAServiceManager(this);
        startForegroundService(new Intent(this, RegisterReceivers.class));
        // the library's initialiser is not merged into the manifest
        WorkManager.initialize(this, new Configuration.Builder().build());
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(Updater.Companion.getTAG(),
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(Updater.class, Updater.Companion.getUPDATE_PERIOD())
                        .setInitialDelay(Updater.Companion.getDELAY())
                        .build());
    }

    /**
     * Hands the object to the handler registered for the code, on the main thread. May be called
     * from any thread.
     */
    public void sendMessage(int what, Object message) {
        if (what == 1) {
            nmeaServiceManager.started.set((Boolean) message);
        } else if (message instanceof Message) {
            storeDeviceAddress(((Message) message).getSource());
            if (message instanceof Info) {
                deviceID.set(((Info) message).id);
                deviceVersion.set(((Info) message).fwVersion);
            }
        }
        mainHandler.post(() -> {
            var handler = handlers.get(what);
            if (handler != null) {
                handler.accept(message);
            }
        });
    }

    /**
     * A null handler removes the one registered for the code.
     */
    public void registerMessageHandler(int what, Consumer<Object> handler) {
        if (handler == null) {
            handlers.remove(what);
        } else {
            handlers.put(what, handler);
        }
    }

    /** A forced update check, which reports its result by alerts. */
    public void checkForUpdate() {
        Updater.Companion.run(this, true);
    }

    /** The reboot receivers read the address of the last device that sent data. */
    private synchronized void storeDeviceAddress(String address) {
        if (!address.isEmpty() && !Objects.equals(address, lastDeviceAddress)) {
            lastDeviceAddress = address;
            getSharedPreferences("device_prefs", MODE_PRIVATE).edit()
                    .putString("last_device_address", address)
                    .apply();
        }
    }
}
