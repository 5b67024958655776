/*
 * Holds a fan-out connection's settings as a fixed snapshot. The constructor reads each of the
 * eight settings once from a FanOutConnectionConfig into a final field, and each getter returns
 * its field. After construction the object does not refer to the config again, so later changes to
 * the config are not seen. The interface gives the units: delays and timeouts are in milliseconds,
 * buffer sizes in bytes, and the queue size is a count of messages. The object never changes after
 * construction, so it can be shared between threads.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.config.FanOutConnectionConfig;

import net.jcip.annotations.Immutable;

/**
 * The connection settings of a fan-out client, taken from its configuration when created.
 */
@Immutable
final class FanOutClientConnectionDetailsImpl implements FanOutClientConnectionDetails {

    private final int theRetryDelay;
    private final int theReconnectTimeout;
    private final int theConnectionTimeout;
    private final int theWriteTimeout;
    private final int theInputBufferSize;
    private final int theOutputBufferSize;
    private final int theMaximumQueueSize;
    private final int theRecoveryBufferSize;

    /**
     * Constructor.
     *
     * @param config the configuration of the connection
     */
    FanOutClientConnectionDetailsImpl(FanOutConnectionConfig config) {
        // The values are copied without any checks, so zero or negative settings reach the getters
        // unchanged.
        theRetryDelay = config.getRetryDelay();
        theReconnectTimeout = config.getReconnectTimeout();
        theConnectionTimeout = config.getConnectionTimeout();
        theWriteTimeout = config.getWriteTimeout();
        theInputBufferSize = config.getInputBufferSize();
        theOutputBufferSize = config.getOutputBufferSize();
        theMaximumQueueSize = config.getMaximumQueueSize();
        theRecoveryBufferSize = config.getRecoveryBufferSize();
    }

    @Override
    public int getRetryDelay() {
        return theRetryDelay;
    }

    @Override
    public int getReconnectTimeout() {
        return theReconnectTimeout;
    }

    @Override
    public int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public int getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }

    @Override
    public int getRecoveryBufferSize() {
        return theRecoveryBufferSize;
    }
}
