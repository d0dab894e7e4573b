package ru.ixverix.gnssme;

/**
 * Run every 2 s by NMEABackgroundService: with no data from the device for a while, it reports
 * the device disconnected (code 2).
 */
public final class ConnectionCheck implements Runnable {

    public static final long TIMEOUT = 5000;

    private final NMEABackgroundService service;

    public ConnectionCheck(final NMEABackgroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (System.currentTimeMillis() - service.lastActivity.get() > TIMEOUT) {
            service.sendMessage(2, true);
        }
    }
}
