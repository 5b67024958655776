/*
 * Holds one topic's subscription state on the multiplexer: the inherited bit set marks subscriber
 * ids, kept alongside the topic, a replaceable metrics sink and the session path subscriptions
 * linked to it, keyed by topic id. Subscribing and unsubscribing move two counters together: the
 * subscriber count on the topic's removal monitor and the metrics. Bulk removal of subscribers, or
 * of the whole topic, runs a callback for each affected subscriber and lowers those counters only
 * for ids where the callback returns true.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.io.IOException;
import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * The state for a topic on the multiplexer server.
 *
 *
 *
 * This class is not thread-safe. It should only be accessed from the
 * multiplexers primary thread.
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class MultiplexerTopic extends Subscriptions implements MessageMultiplexerTopic {
    private final Topic topic;
    /**
     * Not final because setTopicMetrics swaps it after moving the current subscriptions across.
     */
    private MultiplexerTopicMetrics metrics;

    /**
     * Shared by every instance as the "no links" marker; linkSessionPathSubscriptions swaps in a
     * private map before its first put, and identity comparison with this object detects the
     * unlinked state.
     */
    private static final IntObjectMap<SessionPathSubscriptions> EMPTY = HPPCFactory.createIntObjectMap();

    /**
     * Session path subscriptions linked to this topic.
     */
    private IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions = EMPTY;

    MultiplexerTopic(final Topic topic, MultiplexerTopicMetrics metrics, final int clientCount) {
        super(clientCount);
        this.topic = topic;
        this.metrics = metrics;
    }

    /**
     * Get the topic reference.
     *
     */
    public final Topic getTopic() {
        return topic;
    }

    @Override
    public final InternalTopicSpecification<?> getTopicSpecification() {
        return topic.getTopicSpecification();
    }

    @Override
    public final int getTopicId() {
        return topic.getTopicId();
    }

    @Override
    public final String getPath() {
        return topic.getPath();
    }

    /**
     * Apply the unsubscription callback to each subscriber and notify the
     * linked session path subscriptions of the removal.
     */
    public final void onRemovedTopic(UnsubscriptionCallback onUnsubscribe) {
        // Runs the callback for every id still set in this topic; the bits themselves are left
        // set.
        notifyCallbacks(this, onUnsubscribe);
        for (ObjectCursor<SessionPathSubscriptions> linked : sessionPathSubscriptions.values()) {
            linked.value.onLinkableTopicRemoved(this, onUnsubscribe);
        }
        // Drops all links at once by returning to the shared marker, so a later link starts a
        // fresh map.
        sessionPathSubscriptions = EMPTY;
    }

    @Override
    public final void addSubscription(int subscriberId) {
        // A repeated subscribe for the same id is caught only when assertions are enabled.
        assert !hasSubscriber(subscriberId);
        super.addSubscription(subscriberId);
    }

    /**
     * Counts a subscription in the topic statistics and metrics.
     *
     */
    public final void incrementSubscriptionStatistics(int subscriberId) {
        increaseSubscriberCount();
        incrementSubscriptionMetrics(subscriberId);
    }

    /**
     * Counts an unsubscription in the topic statistics and metrics.
     *
     */
    public final void decrementSubscriptionStatistics(int subscriberId) {
        decreaseSubscriberCount(1);
        decrementSubscriptionMetrics(subscriberId);
    }

    /**
     * Remove the subscribers in the set and return true if there are no subscribers remaining.
     *
     */
    final boolean removeSubscribers(BitSet subscribers, BitSet temporaryBitSet, UnsubscriptionCallback onUnsubscribe) {
        // Example: this topic holds {1, 3} and subscribers is {3, 5}; masking with this topic
        // leaves {3} in the scratch set, bit 3 is cleared here leaving {1}, the callback runs for
        // 3 only, and false is returned. Because of the mask, ids never subscribed here get no
        // callback.
        temporaryBitSet.or(subscribers);
        temporaryBitSet.and(this);
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);
        return isEmpty();
    }

    private void notifyCallbacks(BitSet bs, UnsubscriptionCallback onUnsubscribe) {
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                // Statistics are lowered only when the callback reports true, so the callback
                // decides whether the unsubscription counts.
                if (onUnsubscribe.apply(this, i)) {
                    decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    /**
     * Counts a new subscription for the topic.
     */
    protected void increaseSubscriberCount() {
        topic.getTopicRemovalMonitor().changeSubscriberCount(1);
    }

    /**
     * Counts removed subscriptions for the topic.
     */
    protected void decreaseSubscriberCount(int i) {
        // Negative counts fail under assertions; zero skips the monitor call, and a positive count
        // is passed negated, so 3 becomes -3.
        assert i >= 0;
        if (i > 0) {
            topic.getTopicRemovalMonitor().changeSubscriberCount(-i);
        }
    }

    private void incrementSubscriptionMetrics(int subscriberId) {
        metrics.addSubscription(subscriberId);
    }

    private void decrementSubscriptionMetrics(int subscriberId) {
        metrics.removeSubscription(subscriberId);
    }

    /**
     * Preserve existing statistics, moving the subscriptions to
     * {@code newMetrics}.
     */
    public final void setTopicMetrics(MultiplexerTopicMetrics newMetrics) {
        // Subscriptions are taken off the old metrics before being added to the new ones, and the
        // field is swapped last, so the current subscribers move from the old sink to the new one.
        metrics.removeSubscriptions(this);
        newMetrics.addSubscriptions(this);
        metrics = newMetrics;
    }

    @Override
    public final void onWriteMessage(int valueBytes, int compressedValueBytes) {
        metrics.addSubscriberUpdate(valueBytes, compressedValueBytes);
    }

    final void linkSessionPathSubscriptions(int topicId, SessionPathSubscriptions subscriptions) {
        // The first link allocates this topic's own map in place of the shared marker.
        if (sessionPathSubscriptions == EMPTY) {
            sessionPathSubscriptions = HPPCFactory.createIntObjectMap();
        }
        // Each topic id may be linked only once; a second put for the same id trips the assertion
        // when assertions are enabled.
        Subscriptions old = sessionPathSubscriptions.put(topicId, subscriptions);
        assert old == null : (old + ", " + subscriptions);
    }

    final void unlinkSessionPathSubscriptions(int topicId) {
        sessionPathSubscriptions.remove(topicId);
    }

    public final IntObjectMap<SessionPathSubscriptions> getSessionPathSubscriptions() {
        return sessionPathSubscriptions;
    }

    @Override
    public final String toString() {
        // Uses the runtime subclass name, so each concrete topic kind identifies itself.
        return String.format("%s[%s %s]", getClass().getSimpleName(), topic.getPath(), super.toString());
    }

    // Diagnostics

    void diagnosticReport(
        MessageSizeAccumulator sizeAccumulator,
        com.dortaria.diffusion.reports.Record<TopicFields> topicRecord,
        RecordReport<SubscriptionFields> subscriptionReport) throws IOException {
        final int topicId = topic.getTopicId();
        topicRecord.set(TopicFields.ID, topicId);
        topicRecord.set(TopicFields.TYPE, topic.getTopicType());
        topicRecord.set(TopicFields.PATH, topic.getPath());
        // Walks the set bits in ascending order, writing one subscription record per subscriber id
        // with this topic's id; the topic record is only filled here and is advanced by the
        // caller.
        for (int i = nextSetBit(0); i >= 0; i = nextSetBit(i + 1)) {
            subscriptionReport.set(SubscriptionFields.TOPIC_ID, topicId);
            subscriptionReport.set(SubscriptionFields.SUBSCRIBER_ID, i);
            subscriptionReport.nextRecord();
        }
    }
}
