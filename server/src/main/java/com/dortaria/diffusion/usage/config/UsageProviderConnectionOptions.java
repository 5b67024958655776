package com.dortaria.diffusion.usage.config;

/**
 * The values of the options of a usage provider's connections to its
 * collectors.
 */
public interface UsageProviderConnectionOptions {

    /**
     * @param connectionOption the option
     * @return its value
     */
    int getOption(ConnectionOption connectionOption);

    /**
     * @param connectionOption the option
     * @param newValue its new value
     * @return its previous value
     */
    int setOption(ConnectionOption connectionOption, int newValue);

    /**
     * The options of a usage provider's connections to its collectors.
     */
    enum ConnectionOption {
        /** The delay between attempts to connect, in seconds. */
        RETRY_DELAY,
        /** How long to retry one collector before switching to the next, in seconds. */
        RETRY_TIME_BEFORE_SWITCH,
        /** The input buffer size, in bytes. */
        INPUT_BUFFER_SIZE,
        /** The output buffer size, in bytes. */
        OUTPUT_BUFFER_SIZE,
        /** The maximum size of the outbound queue. */
        MAXIMUM_QUEUE_SIZE,
        /** The connection timeout, in milliseconds. */
        CONNECTION_TIMEOUT,
        /** The write timeout, in milliseconds. */
        WRITE_TIMEOUT
    }
}
