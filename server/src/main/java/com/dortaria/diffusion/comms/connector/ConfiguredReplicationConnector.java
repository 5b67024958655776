package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

import net.jcip.annotations.Immutable;

/**
 * The connector that cluster peers connect to: the first configured connector that accepts
 * Diffusion WebSocket connections.
 */
@Immutable
public final class ConfiguredReplicationConnector {

    private final ConnectorConfig theConnector;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @throws IllegalStateException if no connector accepts WebSocket connections
     */
    public ConfiguredReplicationConnector(ServerConfig serverConfig) {
        theConnector = serverConfig.getConnectors().stream()
            .filter(c -> c.getProtocols().contains(ConnectorConfig.Protocol.DIFFUSION_WEBSOCKET))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "Replication needs a connector that accepts " + ConnectorConfig.Protocol.DIFFUSION_WEBSOCKET));
    }

    /**
     * @return the configuration of the connector
     */
    public ConnectorConfig getConnector() {
        return theConnector;
    }
}
