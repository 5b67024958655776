/*
 * Holds the multiplexer settings: a thread count, a latency warning, a monitor period, and a
 * maximum event queue size. Each setter calls failIfLocked and then checks its value with
 * checkRange before storing it.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;

/**
 * Implementation of {@link MultiplexerConfig}.
 */
public final class MultiplexerConfigImpl extends ConfigImpl implements MultiplexerConfig {

    /**
     * Defaults to the processor count reported when this object is built. The setter's lower bound
     * is 1.
     */
    private int size = Runtime.getRuntime().availableProcessors();

    /**
     * Default 2000. The setter accepts 0 up, as does the monitor period's.
     */
    private long latencyWarning = 2000L;

    /**
     * Default 10000.
     */
    private long monitorPeriod = 10000L;

    /**
     * 128 * 1024 = 131072 by default. The setter's lower bound is 1, so the queue can't be set to
     * zero.
     */
    private int maximumEventQueueSize = 128 * 1024;

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) throws ConfigException {
        failIfLocked();
        this.size = checkRange("Multiplexer size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public long getLatencyWarning() {
        return latencyWarning;
    }

    @Override
    public void setLatencyWarning(long latencyWarning) throws ConfigException {
        failIfLocked();
        // checkRange's returned value is what gets stored.
        this.latencyWarning = checkRange("Multiplexer latency warning", latencyWarning, 0, Long.MAX_VALUE);
    }

    @Override
    public long getMonitorPeriod() {
        return monitorPeriod;
    }

    @Override
    public void setMonitorPeriod(long monitorPeriod) throws ConfigException {
        failIfLocked();
        this.monitorPeriod = checkRange("Multiplexer monitor period", monitorPeriod, 0, Long.MAX_VALUE);
    }

    @Override
    public int getMaximumEventQueueSize() {
        return maximumEventQueueSize;
    }

    @Override
    public void setMaximumEventQueueSize(int maximumEventQueueSize) throws ConfigException {
        failIfLocked();
        this.maximumEventQueueSize = checkRange("Multiplexer maximum event queue size", maximumEventQueueSize, 1, Integer.MAX_VALUE);
    }
}
