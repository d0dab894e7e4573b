package ru.ixverix.gnssme.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/**
 * Sends the time ping to the device: the suppliers give the local address, the destination and
 * the data of each datagram.
 */
public final class Pinger {

    public static final String TAG = Pinger.class.getName();

    /**
     * The IPv4 broadcast address; the system property gnssme.broadcast points it elsewhere (tests
     * and runs on one machine use 127.0.0.1).
     */
    public static final String ALL_V4_ADDRESS = System.getProperty("gnssme.broadcast", "255.255.255.255");

    public ScheduledExecutorService executor;
    public Supplier dataSupplier;
    public Supplier sourceSupplier;
    public Supplier destinationSupplier;

    /**
     * Sends one datagram each time it runs. Failures are logged, so a scheduled runner keeps
     * running.
     */
    public static final class PingRunner implements Runnable {

        private final Supplier sourceSupplier;
        private final Supplier destinationSupplier;
        private final Supplier dataSupplier;
        private final int trafficClass;

        public PingRunner(Supplier source, Supplier destination, Supplier data, int trafficClass) {
            this.sourceSupplier = source;
            this.destinationSupplier = destination;
            this.dataSupplier = data;
            this.trafficClass = trafficClass;
        }

        @Override
        public final void run() {
            try (var socket = new DatagramSocket(null)) {
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.setTrafficClass(trafficClass);
                socket.bind((InetSocketAddress) sourceSupplier.get());
                var data = (byte[]) dataSupplier.get();
                socket.send(new DatagramPacket(data, data.length, (InetSocketAddress) destinationSupplier.get()));
            } catch (Exception e) {
                Log.w(TAG, "ping failed", e);
            }
        }
    }
}
