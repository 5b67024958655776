/*
 * Gathers the local host's identifying details on each call to get: a host name and address pair,
 * and the hardware addresses of the network interfaces. A failed name lookup falls back to
 * loopback values, and unreadable interfaces give fewer or no addresses.
 */
package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Supplies the host name, address and MAC addresses of the local host.
 */
@Immutable
public final class HostDetailsSupplierImpl implements HostDetailsSupplier {

    @Override
    public HostDetails get() {
        return new HostDetails(hostnameAndAddress(), macAddresses());
    }

    private static Pair<String, String> hostnameAndAddress() {
        try {
            final InetAddress local = InetAddress.getLocalHost();
            return Pair.of(local.getHostName(), local.getHostAddress());
        }
        catch (UnknownHostException e) {
            // Falls back to the name "localhost" with the loopback address text, so get always has
            // a pair.
            return Pair.of("localhost", InetAddress.getLoopbackAddress().getHostAddress());
        }
    }

    private static List<String> macAddresses() {
        final List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] mac = nif.getHardwareAddress();
                // Interfaces with no hardware address, which give null or an empty array, are
                // skipped.
                if (mac != null && mac.length > 0) {
                    final StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) {
                            sb.append('-');
                        }
                        // Formatting a byte with %02X treats it as unsigned, so bytes 0x00, 0x1A
                        // and 0xFF give "00-1A-FF".
                        sb.append(String.format("%02X", b));
                    }
                    result.add(sb.toString());
                }
            }
        }
        catch (SocketException e) {
            // The MAC addresses are left out if the interfaces cannot be read.
        }
        // May be empty; the order follows the enumeration of the interfaces.
        return result;
    }
}
