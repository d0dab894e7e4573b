/*
 * Runs a foreground service that takes text packets over UDP and feeds them to a parser; the
 * parser's output goes to a location consumer and, as messages, to the application. It also sends
 * the current time to a fixed address once a second. onCreate shows a starting notification and
 * init wires the parser, pinger and server settings. A start command then enables the provider,
 * schedules the ping, runs the server on its own thread and schedules a connection check every two
 * seconds. stopThreads undoes these steps from any partial state and also runs from onDestroy.
 */
package ru.ixverix.gnssme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import ru.ixverix.gnssme.constants.MessageType;
import ru.ixverix.gnssme.nmea.DataParser;
import ru.ixverix.gnssme.udp.Pinger;
import ru.ixverix.gnssme.udp.Server;
import ru.ixverix.gnssme.util.DaemonSupplier;

public class NMEABackgroundService extends Service {

    /**
     * Stamped with System.currentTimeMillis() each time the parser emits a log line or a message;
     * zero until the first one.
     */
    public final AtomicLong lastActivity = new AtomicLong();

    public Pinger udpPing;

    public Server udpServer;

    /**
     * Null until a start command reaches the ping step; stopThreads skips it while null.
     */
    public ScheduledFuture pingThread = null;

    /**
     * Null until the start command gets past the server step, so a failed start leaves it unset.
     */
    public ScheduledFuture connectionDownThread = null;

    public ServicePart prov;

    /**
     * Set only after the runner is submitted, so stopThreads sees either null or a fully built
     * part.
     */
    public ServicePart serverThread = null;

    /**
     * Two-thread scheduler shared by the ping task, since init hands it to the pinger, and by the
     * connection check; the constructor makes cancelled tasks leave its queue at once.
     */
    public final ScheduledThreadPoolExecutor timerExecutor = new ScheduledThreadPoolExecutor(2);

    public NMEABackgroundService() {
        timerExecutor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ru.ixverix.gnssme.NMEABackgroundService", "service created");
        // Id 1 with the starting title and no tap action; a start command later posts it again
        // under id 2.
        startSelfForeground(1, true);

        // Must run before any start command, because onStartCommand and stopThreads dereference
        // prov, udpPing and udpServer.
        init();
    }

    @Override
    public void onDestroy() {
        // Runs first so the server runner is waited for and the stopped status is sent before the
        // scheduler shuts down.
        stopThreads();
        timerExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ru.ixverix.gnssme.NMEABackgroundService", "on start, intent " + (intent == null ? "null" : "present") + " flags " + flags + " startID " + startId);

        // && binds tighter than ||, so the first command (start id 1) starts the service whatever
        // its action, and an explicit start action starts it on any later command.
        if (intent != null && Objects.equals(intent.getAction(), getString(R.string.start_service_intent)) ||
                startId == 1) {
            Log.d("ru.ixverix.gnssme.NMEABackgroundService", "service starting");
            // Posts the notification again under id 2 with the started title and a tap action that
            // opens PrimaryActivity.
            startSelfForeground(2, false);

            // Each step's inner catch reports which step failed (1 provider, 2 ping, 3 server) and
            // rethrows to the outer catch, which rolls back.
            try {
                try {
                    prov.enable();
                } catch (Exception e) {
                    sendMessage(255, new MessageType.Error("", 1));
                    throw e;
                }
                try {
                    Log.d("ru.ixverix.gnssme.NMEABackgroundService", "provider enabled");
                    // init sets the pinger's executor to timerExecutor, so the ping shares that
                    // scheduler; only a null executor gets a separate one-thread pool.
                    ScheduledExecutorService executor = udpPing.executor == null
                            ? new ScheduledThreadPoolExecutor(1) : udpPing.executor;
                    // Runs at once, then waits one second after each run ends before starting the
                    // next.
                    pingThread = executor.scheduleWithFixedDelay(
                            new Pinger.PingRunner(udpPing.sourceSupplier, udpPing.destinationSupplier,
                                    udpPing.dataSupplier, 0),
                            0L, 1000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    sendMessage(255, new MessageType.Error("", 2));
                    throw e;
                }
                Log.d("ru.ixverix.gnssme.NMEABackgroundService", "ping started");
                try {
                    Server.ServerRunner runner = new Server.ServerRunner(udpServer.port, udpServer.bufferSize,
                            udpServer.timeout, udpServer.dataConsumer);
                    // serverThread keeps the executor, the running flag, the runner and its future
                    ServicePart serverService = new ServicePart();
                    serverService.backend = Executors.newSingleThreadExecutor();
                    AtomicBoolean running = new AtomicBoolean();
                    serverService.active = running;
                    runner.running = new DaemonSupplier(0, running);
                    serverService.worker = runner;
                    // The flag is new and false, so getAndSet(true) succeeds and the runner is
                    // submitted; stopThreads later sets it false and waits on output.
                    if (!running.getAndSet(true)) {
                        serverService.output =
                                ((ExecutorService) serverService.backend).submit(runner);
                    }
                    serverThread = serverService;
                } catch (Exception e) {
                    sendMessage(255, new MessageType.Error("", 3));
                    throw e;
                }

                Log.d("ru.ixverix.gnssme.NMEABackgroundService", "server started");

                // The first check comes after two seconds, then two seconds after each run ends.
                connectionDownThread = timerExecutor.scheduleWithFixedDelay(
                        new ConnectionCheck(this), 2, 2, TimeUnit.SECONDS);

                Log.d("ru.ixverix.gnssme.NMEABackgroundService", "connection check started");

                // Code 1 gets true here and false in stopThreads; code 3 always carries a String.
                sendMessage(1, true);
                sendMessage(3, getString(R.string.service_started));
                // START_STICKY asks the system to recreate the service after killing it.
                return START_STICKY;
            } catch (Exception e) {
                // Unset futures and a null server part are skipped, so a start that failed partway
                // rolls back without errors there.
                stopThreads();
                Log.e("ru.ixverix.gnssme.NMEABackgroundService", "start error", e);
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                // The full stack trace goes to the application as code 3 text.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sendMessage(3, sw.toString());
                return START_NOT_STICKY;
            }
        } else if (intent != null && Objects.equals(intent.getAction(), getString(R.string.stop_service_intent)) ||
                startId == 2) {
            // Reached for the stop action, or for start id 2 when the action is not the start
            // action; stopSelf leads to onDestroy, which runs stopThreads.
            Log.d("ru.ixverix.gnssme.NMEABackgroundService", "service stopping");
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            sendMessage(3, getString(R.string.service_stopped));
            return START_NOT_STICKY;
        } else {
            // Any other command is only logged, leaving the service as it is.
            Log.w("ru.ixverix.gnssme.NMEABackgroundService",
                    "unsupported intent " + intent);
            return START_NOT_STICKY;
        }
    }

    /**
     * The application context must be a GNSSmeApplication, or the cast throws ClassCastException.
     */
    public final void sendMessage(int what, Object message) {
        ((GNSSmeApplication) getApplicationContext()).sendMessage(what, message);
    }

    private void init() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // prov keeps the enabled flag, the parser, the location manager and the location consumer
        ServicePart provider = new ServicePart();
        provider.active = new AtomicBoolean();
        DataParser parser = new DataParser();
        provider.worker = parser;
        // A missing location service makes onCreate fail here rather than inside the consumer
        // later.
        Objects.requireNonNull(lm, "location manager not provided");
        provider.backend = lm;
        MockLocationConsumer locationConsumer = new MockLocationConsumer(provider, lm);
        provider.output = locationConsumer;
        // Log lines reach the application as code 3 text and also count as activity.
        Consumer logConsumer = (message) -> {
            this.sendMessage(3, message);
            this.lastActivity.set(System.currentTimeMillis());
        };
        // Each parsed message reaches the location consumer first, then the service consumer,
        // which forwards it with code 0.
        Consumer messageConsumer = locationConsumer.andThen(new NMEABackgroundServiceConsumer(this));
        // Both consumers are assigned under the parser's lock, so code reading them under that
        // lock sees them set as a pair.
        synchronized (parser) {
            parser.logConsumer = logConsumer;
            parser.messageConsumer = messageConsumer;
        }
        this.prov = provider;

        Pinger pinger = new Pinger();
        pinger.executor = timerExecutor;
        // The payload is the millisecond time as decimal digits: 1234 becomes the four bytes of
        // "1234".
        pinger.dataSupplier = () -> Long.toString(System.currentTimeMillis()).getBytes();
        pinger.sourceSupplier = new DaemonSupplier(1, this);
        // Built again on every run, on port IdNames.UDPPortIP.
        pinger.destinationSupplier = () -> new InetSocketAddress(Pinger.ALL_V4_ADDRESS, IdNames.UDPPortIP);
        this.udpPing = pinger;

        Server server = new Server();
        // These settings are copied into the runner at start, so later changes to server affect
        // only the next start.
        server.timeout = 500;
        server.port = IdNames.UDPPort;
        server.bufferSize = IdNames.UDPPacketMaxSize;
        // Bytes are decoded as US-ASCII, which turns any byte above 127 into the replacement
        // character, then passed on with the sender address.
        Consumer packetConsumer = (packet) -> {
            Server.Packet udpPacket = (Server.Packet) packet;
            String message = new String(udpPacket.data, StandardCharsets.US_ASCII);
            String senderAddress = udpPacket.address;
            injectMessage(message, senderAddress);
        };
        server.dataConsumer = packetConsumer;
        this.udpServer = server;
    }

    private void injectMessage(String message, String senderAddress) {
        // Packets that arrive while prov's active flag is false are dropped instead of reaching
        // the parser.
        if (!prov.active.get()) {
            return;
        }
        ((DataParser) prov.worker).dispatch(message, senderAddress);
    }

    /**
     * Creates the channel if needed, builds a silent ongoing notification and promotes the service
     * with serviceStatus as the notification id; on startup the notification has no tap action,
     * afterwards tapping opens PrimaryActivity through an immutable PendingIntent.
     */
    public final void startSelfForeground(int serviceStatus, boolean startup) {
        String channelId = this.getPackageName();
        String channelName = this.getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(startup ? getString(R.string.service_starting)
                        : getString(R.string.service_started))
                .setContentIntent(startup ? null :
                        PendingIntent.getActivity(getApplicationContext(), 0,
                        new Intent(getApplicationContext(), PrimaryActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();

        // From Android Q the location foreground type is declared; earlier versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(serviceStatus, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(serviceStatus, notification);
        }
    }

    /**
     * Disables the provider, cancels the check and ping with interrupts, then clears the server
     * flag, blocks the calling thread until the runner's future completes, and shuts the server
     * executor down. The wait happens only if the flag was still true, so a second call skips it;
     * ExecutionException and InterruptedException during the wait are swallowed.
     */
    public final void stopThreads() {
        this.prov.disable();
        Future localThread;
        localThread = this.connectionDownThread;
        if (localThread != null) {
            localThread.cancel(true);
        }
        localThread = this.pingThread;
        if (localThread != null) {
            localThread.cancel(true);
        }
        ServicePart localService = this.serverThread;
        if (localService != null) {
            if (localService.active.getAndSet(false)) {
                Future task = (Future) localService.output;
                if (task != null) {
                    try {
                        task.get();
                    } catch (ExecutionException |InterruptedException ignored) {
                    }
                }
            }
            ((ExecutorService) localService.backend).shutdown();
        }
        // Sent even when nothing was running.
        this.sendMessage(1, false);
        this.sendMessage(2, true);
    }
}
