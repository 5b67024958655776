package com.dortaria.diffusion.comms.connector;

/**
 * The management interface of a connector.
 */
public interface ConnectorManageableMXBean {

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the port listened on
     */
    int getPort();

    /**
     * @return the number of connections accepted since the connector started
     */
    long getTotalNumberOfConnections();

    /**
     * @return how long the connector has been listening, in milliseconds
     */
    long getUptimeMillis();

    /**
     * @return true if the connector is listening
     */
    boolean isRunning();

    /**
     * Starts listening.
     *
     * @throws java.io.IOException if the port cannot be listened on
     */
    void start() throws java.io.IOException;

    /**
     * Stops listening.
     */
    void stop();
}
