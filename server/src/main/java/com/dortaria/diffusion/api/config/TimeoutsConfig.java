package com.dortaria.diffusion.api.config;

/**
 * Timeouts that apply to every connection unless a connector sets its own.
 */
public interface TimeoutsConfig extends Config {

    /**
     * Returns the connection timeout.
     *
     * @return the connection timeout
     */
    long getConnectionTimeout();

    /**
     * Sets the connection timeout.
     *
     * @param connectionTimeout the connection timeout
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setConnectionTimeout(long connectionTimeout) throws ConfigException;

    /**
     * Returns the write timeout.
     *
     * @return the write timeout
     */
    long getWriteTimeout();

    /**
     * Sets the write timeout.
     *
     * @param writeTimeout the write timeout
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setWriteTimeout(long writeTimeout) throws ConfigException;
}
