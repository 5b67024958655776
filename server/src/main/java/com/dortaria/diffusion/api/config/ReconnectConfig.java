package com.dortaria.diffusion.api.config;

/**
 * How long, and with how much queued data, a disconnected session is kept for reconnection.
 */
public interface ReconnectConfig extends Config {

    /**
     * Returns the keep alive, in milliseconds.
     *
     * @return the keep alive in milliseconds
     */
    long getKeepAlive();

    /**
     * Sets the keep alive, in milliseconds.
     *
     * @param keepAlive the keep alive in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setKeepAlive(long keepAlive) throws ConfigException;

    /**
     * Returns the maximum queue depth.
     *
     * @return the maximum queue depth
     */
    int getMaximumQueueDepth();

    /**
     * Sets the maximum queue depth.
     *
     * @param maximumQueueDepth the maximum queue depth
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumQueueDepth(int maximumQueueDepth) throws ConfigException;

    /**
     * Returns the recovery buffer size.
     *
     * @return the recovery buffer size
     */
    int getRecoveryBufferSize();

    /**
     * Sets the recovery buffer size.
     *
     * @param recoveryBufferSize the recovery buffer size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setRecoveryBufferSize(int recoveryBufferSize) throws ConfigException;
}
