package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * A connection to another server from which topics are copied.
 */
public interface FanOutConnectionConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the url.
     *
     * @return the url
     */
    String getUrl();

    /**
     * Returns the principal.
     *
     * @return the principal
     */
    String getPrincipal();

    /**
     * Sets the principal.
     *
     * @param principal the principal
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setPrincipal(String principal) throws ConfigException;

    /**
     * Returns the password.
     *
     * @return the password
     */
    String getPassword();

    /**
     * Sets the password.
     *
     * @param password the password
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setPassword(String password) throws ConfigException;

    /**
     * Returns the retry delay, in milliseconds.
     *
     * @return the retry delay in milliseconds
     */
    int getRetryDelay();

    /**
     * Sets the retry delay, in milliseconds.
     *
     * @param retryDelay the retry delay in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setRetryDelay(int retryDelay) throws ConfigException;

    /**
     * Returns the reconnect timeout, in milliseconds.
     *
     * @return the reconnect timeout in milliseconds
     */
    int getReconnectTimeout();

    /**
     * Sets the reconnect timeout, in milliseconds.
     *
     * @param reconnectTimeout the reconnect timeout in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setReconnectTimeout(int reconnectTimeout) throws ConfigException;

    /**
     * Returns the maximum queue size.
     *
     * @return the maximum queue size
     */
    int getMaximumQueueSize();

    /**
     * Sets the maximum queue size.
     *
     * @param maximumQueueSize the maximum queue size
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setMaximumQueueSize(int maximumQueueSize) throws ConfigException;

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
     * Returns the connection timeout, in milliseconds.
     *
     * @return the timeout in milliseconds
     */
    int getConnectionTimeout();

    /**
     * Sets the connection timeout, in milliseconds. If not set, the server's connection timeout applies.
     *
     * @param connectionTimeout the timeout in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not positive
     */
    void setConnectionTimeout(int connectionTimeout) throws ConfigException;

    /**
     * Returns the write timeout, in milliseconds.
     *
     * @return the timeout in milliseconds
     */
    int getWriteTimeout();

    /**
     * Sets the write timeout, in milliseconds. If not set, the server's write timeout applies.
     *
     * @param writeTimeout the timeout in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not positive
     */
    void setWriteTimeout(int writeTimeout) throws ConfigException;

    /**
     * Returns the links of this connection in the order they were added.
     *
     * @return the links
     */
    List<FanOutLinkConfig> getLinks();

    /**
     * Adds a link.
     *
     * @param name the link name
     * @param selector the selector of the topics to copy
     * @return the new link
     * @throws ConfigException if the configuration is locked, or the name is blank or already used
     */
    FanOutLinkConfig addLink(String name, String selector) throws ConfigException;
}
