package com.dortaria.diffusion.api.config;

/**
 * Options applied to the sockets that a connector accepts.
 */
public interface SocketConditioningConfig extends Config {

    /**
     * Returns the input buffer size, in bytes.
     *
     * @return the input buffer size in bytes
     */
    int getInputBufferSize();

    /**
     * Sets the input buffer size, in bytes.
     *
     * @param inputBufferSize the input buffer size in bytes
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setInputBufferSize(int inputBufferSize) throws ConfigException;

    /**
     * Returns the output buffer size, in bytes.
     *
     * @return the output buffer size in bytes
     */
    int getOutputBufferSize();

    /**
     * Sets the output buffer size, in bytes.
     *
     * @param outputBufferSize the output buffer size in bytes
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setOutputBufferSize(int outputBufferSize) throws ConfigException;

    /**
     * Returns the keep alive flag.
     *
     * @return the keep alive flag
     */
    boolean isKeepAlive();

    /**
     * Sets the keep alive flag.
     *
     * @param keepAlive the keep alive flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setKeepAlive(boolean keepAlive) throws ConfigException;

    /**
     * Returns the no delay flag.
     *
     * @return the no delay flag
     */
    boolean isNoDelay();

    /**
     * Sets the no delay flag.
     *
     * @param noDelay the no delay flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setNoDelay(boolean noDelay) throws ConfigException;

    /**
     * Returns the reuse address flag.
     *
     * @return the reuse address flag
     */
    boolean isReuseAddress();

    /**
     * Sets the reuse address flag.
     *
     * @param reuseAddress the reuse address flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setReuseAddress(boolean reuseAddress) throws ConfigException;
}
