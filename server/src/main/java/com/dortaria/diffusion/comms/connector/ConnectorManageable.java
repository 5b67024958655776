/*
 * Adapts a ConnectorImpl to the management interface. Every operation delegates to the connector,
 * and the bean keeps no state of its own.
 */
package com.dortaria.diffusion.comms.connector;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * Exposes a connector for management.
 */
@ThreadSafe
final class ConnectorManageable implements ConnectorManageableMXBean {

    private final ConnectorImpl theConnector;

    /**
     * Constructor.
     *
     * @param connector the connector
     */
    ConnectorManageable(ConnectorImpl connector) {
        theConnector = connector;
    }

    @Override
    public String getName() {
        return theConnector.getName();
    }

    @Override
    public int getPort() {
        return theConnector.getListenPort();
    }

    @Override
    public long getTotalNumberOfConnections() {
        return theConnector.getTotalNumberOfConnections();
    }

    @Override
    public long getUptimeMillis() {
        return theConnector.getUptimeMillis();
    }

    @Override
    public boolean isRunning() {
        // Running is derived rather than stored: the connector counts as listening while it has at
        // least one acceptor, so zero acceptors reads as stopped.
        return theConnector.getNumberOfAcceptors() > 0;
    }

    @Override
    public void start() throws IOException {
        theConnector.start();
    }

    @Override
    public void stop() {
        theConnector.stop();
    }
}
