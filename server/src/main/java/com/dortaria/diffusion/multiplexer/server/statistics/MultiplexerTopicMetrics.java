package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.BitSet;

/**
 * Gathers, on a multiplexer thread, the subscriptions and updates of the topics that share one
 * set of topic metrics.
 */
@MultiplexerOnly
public interface MultiplexerTopicMetrics {

    /**
     * @param subscriberId a session that subscribed to one of the topics
     */
    void addSubscription(int subscriberId);

    /**
     * @param subscriberId a session that unsubscribed from one of the topics
     */
    void removeSubscription(int subscriberId);

    /**
     * @param subscribers sessions that subscribed to one of the topics
     */
    default void addSubscriptions(BitSet subscribers) {
        subscribers.stream().forEach(this::addSubscription);
    }

    /**
     * @param subscribers sessions that unsubscribed from one of the topics
     */
    default void removeSubscriptions(BitSet subscribers) {
        subscribers.stream().forEach(this::removeSubscription);
    }

    /**
     * Counts an update sent to a subscriber.
     *
     * @param valueBytes the size before compression
     * @param compressedValueBytes the size as sent
     */
    void addSubscriberUpdate(int valueBytes, int compressedValueBytes);
}
