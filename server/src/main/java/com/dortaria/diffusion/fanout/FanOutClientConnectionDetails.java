package com.dortaria.diffusion.fanout;

/**
 * The connection settings of a fan-out client.
 */
public interface FanOutClientConnectionDetails {

    /**
     * @return the delay between connection attempts, in milliseconds
     */
    int getRetryDelay();

    /**
     * @return how long to try to reconnect a lost connection, in milliseconds
     */
    int getReconnectTimeout();

    /**
     * @return the connection timeout, in milliseconds
     */
    int getConnectionTimeout();

    /**
     * @return the write timeout, in milliseconds
     */
    int getWriteTimeout();

    /**
     * @return the input buffer size, in bytes
     */
    int getInputBufferSize();

    /**
     * @return the output buffer size, in bytes
     */
    int getOutputBufferSize();

    /**
     * @return the maximum number of queued messages
     */
    int getMaximumQueueSize();

    /**
     * @return the size of the buffer of messages kept to recover a lost connection
     */
    int getRecoveryBufferSize();
}
