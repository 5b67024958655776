package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import net.jcip.annotations.Immutable;

/**
 * What the connections of one selector share: the selector, the buffer pool and the network
 * statistics.
 */
@Immutable
public final class NetworkContext {

    private final UnifiedSelector theSelector;
    private final ByteBufferPool theBufferPool;
    private final NetworkStatisticsCollector theStatistics;

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param bufferPool the buffer pool
     * @param statistics the network statistics
     */
    public NetworkContext(
        UnifiedSelector selector,
        ByteBufferPool bufferPool,
        NetworkStatisticsCollector statistics) {
        theSelector = selector;
        theBufferPool = bufferPool;
        theStatistics = statistics;
    }

    /**
     * @return the selector
     */
    public UnifiedSelector getSelector() {
        return theSelector;
    }

    /**
     * @return the buffer pool
     */
    public ByteBufferPool getBufferPool() {
        return theBufferPool;
    }

    /**
     * @return the network statistics
     */
    public NetworkStatisticsCollector getStatistics() {
        return theStatistics;
    }
}
