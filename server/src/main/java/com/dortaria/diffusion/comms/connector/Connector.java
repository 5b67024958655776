package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.io.nio.NIOConnector;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.WebServer;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * A connector: a port the server listens on, as configured, with what its connections share.
 */
public interface Connector extends NIOConnector {

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the configuration
     */
    ConnectorConfig getConfig();

    /**
     * @return the timeouts
     */
    TimeoutsConfig getTimeoutsConfig();

    /**
     * @return the client manager
     */
    ClientManager getClientManager();

    /**
     * @return the web server of the connector, or null if it has none
     */
    WebServer getWebServer();

    /**
     * @return the SSL context, or null if the connector has no key store
     */
    SSLContext getSSLContext();

    /**
     * @return true if connections without TLS are accepted
     */
    boolean handlesNonSSL();

    /**
     * @return the size of the output buffers of connections, in bytes
     */
    int getOutputBufferSize();

    /**
     * @return the pool whose threads handle the input of connections
     */
    ExecutionPool getInboundThreadPool();

    /**
     * @return true if connections are refused until the cluster's configuration is known
     */
    boolean isAwaitingClusterConfiguration();

    /**
     * @return the port listened on
     */
    int getListenPort();

    /**
     * Starts listening.
     *
     * @throws IOException if the port cannot be listened on
     */
    void start() throws IOException;

    /**
     * Stops listening.
     */
    void stop();
}
