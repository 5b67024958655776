package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * A gateway client and its sessions.
 */
@Immutable
public final class GatewayClientDetail {

    private final GatewayClientKey key;
    private final GatewayConnectedClientDetails connectedDetails;

    /**
     * Constructor.
     *
     * @param key the client's key
     * @param connectedDetails the client's sessions, or null if it has none
     */
    public GatewayClientDetail(GatewayClientKey key, GatewayConnectedClientDetails connectedDetails) {
        this.key = key;
        this.connectedDetails = connectedDetails;
    }

    /**
     * @return the client's key
     */
    public GatewayClientKey getKey() {
        return key;
    }

    /**
     * @return the client's sessions, or null if it has none
     */
    public GatewayConnectedClientDetails getConnectedDetails() {
        return connectedDetails;
    }

    @Override
    public String toString() {
        return "GatewayClientDetail[" + key + ", " + connectedDetails + ']';
    }
}
