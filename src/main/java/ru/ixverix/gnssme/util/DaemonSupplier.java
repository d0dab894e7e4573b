package ru.ixverix.gnssme.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import ru.ixverix.gnssme.IdNames;
import ru.ixverix.gnssme.NMEABackgroundService;

// supplies either the value of an AtomicBoolean (kind 0) or the UDP address of the service's Wi-Fi interface
public final class DaemonSupplier implements Supplier {

    private final int kind;
    private final Object target;

    public DaemonSupplier(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                // With kind 0 the target must be an AtomicBoolean. Any other kind needs an
                // NMEABackgroundService, or the cast throws.
                return ((AtomicBoolean) target).get();
            default:
                // The int holds the first octet in its low byte: 0x0100A8C0 gives bytes
                // C0,A8,00,01, i.e. 192.168.0.1. Without an IPv4 address it is 0, giving 0.0.0.0.
                int ip = ((WifiManager) ((NMEABackgroundService) target).getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getIpAddress();
                var addr = new byte[] {
                    (byte) (ip & 0xFF),
                    (byte) ((ip >> 8) & 0xFF),
                    (byte) ((ip >> 16) & 0xFF),
                    (byte) ((ip >> 24) & 0xFF)
                };

                try {
                    // Always the same fixed port, whatever the interface address.
                    return new InetSocketAddress(InetAddress.getByAddress(addr), IdNames.UDPPortIP);
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e); // cannot happen: the address always has IPv4 length
                }
        }
    }
}
