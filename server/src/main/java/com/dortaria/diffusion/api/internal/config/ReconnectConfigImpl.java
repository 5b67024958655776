/*
 * Holds the reconnection settings: keep-alive, maximum queue depth, and recovery buffer size. Each
 * setter calls failIfLocked and then checkRange, and every lower bound is 0.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ReconnectConfig;

/**
 * Implementation of {@link ReconnectConfig}.
 */
public final class ReconnectConfigImpl extends ConfigImpl implements ReconnectConfig {

    /**
     * Default 60000. The setter accepts 0 up to Long.MAX_VALUE.
     */
    private long keepAlive = 60000L;

    /**
     * Default 10000. Unlike the queue depth in QueueConfigImpl, 0 is accepted here.
     */
    private int maximumQueueDepth = 10000;

    /**
     * Default 128, the same as the fan-out recovery buffer default.
     */
    private int recoveryBufferSize = 128;

    @Override
    public long getKeepAlive() {
        return keepAlive;
    }

    @Override
    public void setKeepAlive(long keepAlive) throws ConfigException {
        failIfLocked();
        this.keepAlive = checkRange("Reconnect keep alive", keepAlive, 0, Long.MAX_VALUE);
    }

    @Override
    public int getMaximumQueueDepth() {
        return maximumQueueDepth;
    }

    @Override
    public void setMaximumQueueDepth(int maximumQueueDepth) throws ConfigException {
        failIfLocked();
        this.maximumQueueDepth = checkRange("Reconnect maximum queue depth", maximumQueueDepth, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    @Override
    public void setRecoveryBufferSize(int recoveryBufferSize) throws ConfigException {
        failIfLocked();
        // checkRange's returned value is what gets stored.
        this.recoveryBufferSize = checkRange("Recovery buffer size", recoveryBufferSize, 0, Integer.MAX_VALUE);
    }
}
