package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.net.InetSocketAddress;

/**
 * Decides whether a connector accepts a connection from an address.
 */
public interface ConnectionValidator {

    /**
     * @param connector the connector
     * @param remoteAddress the address of the peer
     * @return whether the connection is allowed
     */
    boolean isConnectionAllowed(ConnectorConfig connector, InetSocketAddress remoteAddress);
}
