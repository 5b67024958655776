package com.dortaria.diffusion.api.config;

/**
 * Settings of the multiplexers, the threads that dispatch events to sessions.
 */
public interface MultiplexerConfig extends Config {

    /**
     * Returns the size.
     *
     * @return the size
     */
    int getSize();

    /**
     * Sets the size.
     *
     * @param size the size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setSize(int size) throws ConfigException;

    /**
     * Returns the latency warning, in milliseconds.
     *
     * @return the latency warning in milliseconds
     */
    long getLatencyWarning();

    /**
     * Sets the latency warning, in milliseconds.
     *
     * @param latencyWarning the latency warning in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setLatencyWarning(long latencyWarning) throws ConfigException;

    /**
     * Returns the monitor period, in milliseconds.
     *
     * @return the monitor period in milliseconds
     */
    long getMonitorPeriod();

    /**
     * Sets the monitor period, in milliseconds.
     *
     * @param monitorPeriod the monitor period in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMonitorPeriod(long monitorPeriod) throws ConfigException;

    /**
     * Returns the maximum event queue size.
     *
     * @return the maximum event queue size
     */
    int getMaximumEventQueueSize();

    /**
     * Sets the maximum event queue size.
     *
     * @param maximumEventQueueSize the maximum event queue size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumEventQueueSize(int maximumEventQueueSize) throws ConfigException;
}
