package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Passes every change to several metrics, for topics counted in more than one set of topic
 * metrics.
 */
@NotThreadSafe
@MultiplexerOnly
public final class CompositeMultiplexerTopicMetrics implements MultiplexerTopicMetrics {

    private final List<? extends MultiplexerTopicMetrics> parts;

    /**
     * Constructor.
     *
     * @param parts the metrics
     */
    public CompositeMultiplexerTopicMetrics(List<? extends MultiplexerTopicMetrics> parts) {
        this.parts = parts;
    }

    @Override
    public void addSubscription(int subscriberId) {
        parts.forEach(p -> p.addSubscription(subscriberId));
    }

    @Override
    public void removeSubscription(int subscriberId) {
        parts.forEach(p -> p.removeSubscription(subscriberId));
    }

    @Override
    public void addSubscriberUpdate(int valueBytes, int compressedValueBytes) {
        parts.forEach(p -> p.addSubscriberUpdate(valueBytes, compressedValueBytes));
    }
}
