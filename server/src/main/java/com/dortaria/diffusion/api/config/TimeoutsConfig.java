package com.dortaria.diffusion.api.config;

/**
 * Timeouts that apply to every connection unless a connector sets its own.
 */
public interface TimeoutsConfig extends Config {

    /**
     * Returns the connection timeout, in milliseconds.
     *
     * @return the connection timeout in milliseconds
     */
    long getConnectionTimeout();

    /**
     * Sets the connection timeout, in milliseconds.
     *
     * @param connectionTimeout the connection timeout in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setConnectionTimeout(long connectionTimeout) throws ConfigException;

    /**
     * Returns the write timeout, in milliseconds.
     *
     * @return the write timeout in milliseconds
     */
    long getWriteTimeout();

    /**
     * Sets the write timeout, in milliseconds.
     *
     * @param writeTimeout the write timeout in milliseconds
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setWriteTimeout(long writeTimeout) throws ConfigException;
}
