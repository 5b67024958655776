package com.dortaria.diffusion.api.config;

import java.util.Set;

/**
 * Settings that apply to the sessions that connect through one entry point.
 */
public interface SessionConfig {

    /**
     * The schemes with which messages to sessions can be compressed.
     */
    enum CompressionScheme {
        /**
         * zlib (deflate) compression.
         */
        ZLIB
    }

    /**
     * Sets the queue definition used by sessions.
     *
     * @param queueDefinition the name of a configured queue definition, or null for the default
     * @throws ConfigException if the configuration is locked or no queue of that name is defined
     */
    void setQueueDefinition(String queueDefinition) throws ConfigException;

    /**
     * Returns the queue definition used by sessions.
     *
     * @return the queue definition name, or null for the default
     */
    String getQueueDefinition();

    /**
     * Returns the reconnection settings.
     *
     * @return the reconnection settings
     */
    ReconnectConfig getReconnect();

    /**
     * Sets the interval at which the server pings sessions.
     *
     * @param systemPingFrequency the interval in milliseconds, 0 for none
     * @throws ConfigException if the configuration is locked or the value is negative
     */
    void setSystemPingFrequency(long systemPingFrequency) throws ConfigException;

    /**
     * Returns the interval at which the server pings sessions.
     *
     * @return the interval in milliseconds, 0 for none
     */
    long getSystemPingFrequency();

    /**
     * Returns the largest number of bytes queued for writing to a session at once.
     *
     * @return the number of bytes
     */
    long getMaximumQueuedBytes();

    /**
     * Sets the largest number of bytes queued for writing to a session at once.
     *
     * @param maximumQueuedBytes the number of bytes
     * @throws ConfigException if the configuration is locked or the value is negative
     */
    void setMaximumQueuedBytes(long maximumQueuedBytes) throws ConfigException;

    /**
     * Sets the compression schemes offered to sessions.
     *
     * @param compressionSchemes the schemes
     * @throws ConfigException if the configuration is locked
     */
    void setCompressionSchemes(Set<CompressionScheme> compressionSchemes) throws ConfigException;

    /**
     * Returns the compression schemes offered to sessions.
     *
     * @return the schemes
     */
    Set<CompressionScheme> getCompressionSchemes();

    /**
     * Returns the largest message size for sessions.
     *
     * @return the size in bytes
     */
    int getMaximumMessageSize();
}
