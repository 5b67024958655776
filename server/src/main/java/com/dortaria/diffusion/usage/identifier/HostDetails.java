package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Group together details about the host running within.
 *
 */
@Immutable
public final class HostDetails {

    private final String hostname;
    private final String hostAddress;
    private final List<String> macAddresses;

    /**
     * Construct new instance.
     * @param hostnameAndHostAddress first value is the hostname and the
     *                               second is the IP address.
     * @param macAddresses list of MAC addresses
     */
    public HostDetails(
            Pair<String, String> hostnameAndHostAddress,
            List<String> macAddresses) {
        // The first element of the pair is the hostname and the second is the IP address.
        this.hostname = hostnameAndHostAddress.getFirst();
        this.hostAddress = hostnameAndHostAddress.getSecond();
        // This is a read-only view, not a copy, so the caller's list must not change afterwards.
        // The getter returns the view directly.
        this.macAddresses = Collections.unmodifiableList(macAddresses);
    }

    public String getHostname() {
        return hostname;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    @Override
    public String toString() {
        return "HostDetails{" +
            "hostname='" + hostname + '\'' +
            ", hostAddress='" + hostAddress + '\'' +
            ", macAddresses=" + macAddresses +
            '}';
    }
}
