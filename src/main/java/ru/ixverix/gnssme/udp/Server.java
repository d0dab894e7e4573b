/*
 * Listens for UDP datagrams on one port and hands each non-empty one, with its sender's host
 * address, to a consumer. ServerRunner owns the socket and runs as a Callable, looping until its
 * running supplier yields false. The socket timeout bounds each blocking receive, so the flag is
 * rechecked between receives. The socket is closed when the loop ends, so a runner serves only one
 * run.
 */
package ru.ixverix.gnssme.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Server {

    public static final String TAG = ServerRunner.class.getName();

    public static final class Packet {

        public final byte[] data;
        public final String address;

        public Packet(byte[] data, String address) {
            this.data = data;
            this.address = address;
        }
    }

    public static final class ServerRunner implements Callable {

        public final Consumer dataConsumer;

        public final DatagramSocket socket;
        public final byte[] buffer;

        /**
         * Replace this with a supplier that returns false to stop the loop; with a timeout of 0,
         * receive blocks without limit, so the stop is seen only after the next packet arrives.
         */
        public Supplier running = () -> true;

        public ServerRunner(int port, int bufferSize, int timeout, Consumer dataConsumer) throws SocketException {
            this.socket = new DatagramSocket(port);
            // Datagrams longer than bufferSize are truncated to it; for example, 1500 bytes
            // received into a 1024-byte buffer arrive as 1024.
            this.buffer = new byte[bufferSize];
            this.dataConsumer = dataConsumer;
            this.socket.setSoTimeout(timeout);
        }

        @Override
        public final Object call() {
            DatagramPacket dgPacket;
            try {
                while (((Boolean) this.running.get())) {
                    dgPacket = new DatagramPacket(buffer, buffer.length);
                    try {
                        // blocking receive of the UDP packet
                        var receiveStart = System.currentTimeMillis();
                        socket.receive(dgPacket);
                        if ((dgPacket.getLength() > 0) && (dgPacket.getAddress() != null)) {
                            final var processStart = System.currentTimeMillis();
                            byte[] data = dgPacket.getData();
                            if (data == null) {
                                data = new byte[0];
                            } else {
                                // Copying up to getLength gives the consumer its own array,
                                // independent of the shared buffer that the next receive reuses.
                                data = Arrays.copyOf(data, dgPacket.getLength());
                            }
                            this.dataConsumer.accept(new Packet(data, dgPacket.getAddress().getHostAddress()));
                            var processEnd = System.currentTimeMillis();
                            Log.d(TAG, "packet processed, time elapsed since recv ms.: " + (processEnd - receiveStart) + ", since proc ms: " + (processEnd - processStart));
                        }
                        Arrays.fill(buffer, (byte) 0);
                    } catch (SocketTimeoutException ignored) {
                        // do nothing on timeout
                    } catch (Exception e) {
                        // Exceptions thrown by the consumer also land here, so one failing packet
                        // is logged and the loop continues.
                        Log.e(TAG, "datagram receive error", e);
                    }
                }
            } finally {
                socket.close();
            }
            return null;
        }
    }

    public int port, bufferSize, timeout;
    public Consumer dataConsumer;
}
