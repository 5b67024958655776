package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * Counts the changes to one set of topic metrics on one multiplexer until they are passed to the
 * topic metrics. A session subscribed to several of the topics counts once as a subscriber.
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerTopicMetricsImpl implements MultiplexerTopicMetrics {

    private int[] subscriptionsPerSubscriber;
    private long subscriptions;
    private long subscribers;
    private long updates;
    private long updateBytes;
    private long updateCompressedBytes;

    /**
     * Constructor.
     *
     * @param clientCount the expected number of sessions
     */
    public MultiplexerTopicMetricsImpl(int clientCount) {
        subscriptionsPerSubscriber = new int[Math.max(16, clientCount)];
    }

    @Override
    public void addSubscription(int subscriberId) {
        if (subscriberId >= subscriptionsPerSubscriber.length) {
            subscriptionsPerSubscriber = Arrays.copyOf(
                subscriptionsPerSubscriber, Math.max(subscriberId + 1, subscriptionsPerSubscriber.length * 2));
        }
        subscriptions++;
        if (subscriptionsPerSubscriber[subscriberId]++ == 0) {
            subscribers++;
        }
    }

    @Override
    public void removeSubscription(int subscriberId) {
        if (subscriberId < subscriptionsPerSubscriber.length && subscriptionsPerSubscriber[subscriberId] > 0) {
            subscriptions--;
            if (--subscriptionsPerSubscriber[subscriberId] == 0) {
                subscribers--;
            }
        }
    }

    @Override
    public void addSubscriberUpdate(int valueBytes, int compressedValueBytes) {
        updates++;
        updateBytes += valueBytes;
        updateCompressedBytes += compressedValueBytes;
    }

    /**
     * Passes the changes counted since the last call to the topic metrics.
     *
     * @param topicMetrics the topic metrics
     */
    public void accumulateAndClear(TopicMetrics topicMetrics) {
        if (subscriptions != 0 || subscribers != 0 || updates != 0) {
            topicMetrics.addMultiplexerMetrics(subscriptions, subscribers, updates, updateBytes, updateCompressedBytes);
            subscriptions = 0;
            subscribers = 0;
            updates = 0;
            updateBytes = 0;
            updateCompressedBytes = 0;
        }
    }
}
