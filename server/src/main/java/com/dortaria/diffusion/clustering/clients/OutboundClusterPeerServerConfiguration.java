package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;

import java.net.InetSocketAddress;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The configuration of the connections this server makes to cluster peers,
 * taken from its first connector: the peers accept on their connectors, so
 * the connections are configured alike.
 */
@Immutable
public final class OutboundClusterPeerServerConfiguration {

    private final ConnectorConfig connector;
    private final OutboundQueueConfiguration queueConfiguration;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @param messageQueueConfiguration the configurations of the message queues
     */
    public OutboundClusterPeerServerConfiguration(
        ServerConfig serverConfig,
        ServerMessageQueueConfiguration messageQueueConfiguration) {
        final List<ConnectorConfig> connectors = serverConfig.getConnectors();
        if (connectors.isEmpty()) {
            throw new IllegalStateException("A cluster member needs a connector");
        }
        this.connector = connectors.get(0);
        this.queueConfiguration = messageQueueConfiguration.getConfiguration(connector).withConflation(false);
    }

    /**
     * @return the connector configuration
     */
    public ConnectorConfig getConnectorConfig() {
        return connector;
    }

    /**
     * @return the configuration of the outbound queues, without conflation
     */
    public OutboundQueueConfiguration getOutboundQueueConfiguration() {
        return queueConfiguration;
    }

    /**
     * @return the name of the thread pool that reads from the connections
     */
    public String getInboundThreadPoolName() {
        return connector.getThreadPoolDefinition();
    }

    /**
     * @return the size of the input buffers, in bytes
     */
    public int getInputBufferSize() {
        return connector.getSocketConditioning().getInputBufferSize();
    }

    /**
     * @return the size of the output buffers, in bytes
     */
    public int getOutputBufferSize() {
        return connector.getSocketConditioning().getOutputBufferSize();
    }

    /**
     * @return the local address to connect from, or null for any
     */
    public InetSocketAddress getLocalSocketAddress() {
        final String host = connector.getHost();
        return host == null || host.isEmpty() ? null : new InetSocketAddress(host, 0);
    }

    /**
     * @return true if connections are tried with TLS, which a key store file
     *         of the connector implies
     */
    public boolean tryTLSConnection() {
        return connector.getKeyStore().getFile() != null;
    }

    /**
     * @return true if connections are tried without TLS, which the connector
     *         accepts unless its key store is mandatory
     */
    public boolean tryPlainConnection() {
        return connector.getKeyStore().getFile() == null || !connector.getKeyStore().isMandatory();
    }
}
