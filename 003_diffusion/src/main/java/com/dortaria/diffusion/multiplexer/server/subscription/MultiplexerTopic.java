/*
 * Holds the multiplexer's view of one topic: the wrapped Topic, which answers the identity
 * queries, and the set of subscriber ids, kept as bits in the inherited Subscriptions. Adding or
 * removing statistics for a subscriber updates both the topic's removal-monitor subscriber count
 * and the current MultiplexerTopicMetrics. Both removal paths, removeSubscribers and
 * onRemovedTopic, send each affected subscriber id through an UnsubscriptionCallback. The
 * callback's boolean result decides whether that subscriber's statistics are decremented. A
 * per-session map of SessionPathSubscriptions is linked and unlinked by session id, and every
 * linked entry is told when the topic is removed.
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
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.io.IOException;
import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Information about a topic in the Message Multiplexer.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public abstract class MultiplexerTopic extends Subscriptions implements MessageMultiplexerTopic {

    private final Topic topic;
    private MultiplexerTopicMetrics metrics;

    /**
     * One shared empty map acts as a sentinel, so topics never linked to a session allocate no
     * map. linkSessionPathSubscriptions swaps it for a private map before its first put, and
     * onRemovedTopic resets the field back to it.
     */
    private static final IntObjectMap<SessionPathSubscriptions> EMPTY = HPPCFactory.createIntObjectMap();
    private IntObjectMap<SessionPathSubscriptions> sessionPathSubscriptions = EMPTY;

    MultiplexerTopic(
            Topic topic,
            MultiplexerTopicMetrics metrics,
            int clientCount) {
        super(clientCount);
        this.topic = topic;
        this.metrics = metrics;
    }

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
     * Only subclasses that override setOrigin, such as MultiplexerSourceTopic, can report true.
     */
    public boolean isOrigin() {
        return false;
    }

    public void setOrigin(boolean origin) {
        throw new UnsupportedOperationException("setOrigin called for " + this);
    }

    /**
     * This notification comes from the message multiplexer.
     *
     * @param onUnsubscribe
     */
    public final void onRemovedTopic(UnsubscriptionCallback onUnsubscribe) {
        // Passing this as the bit set gives the callback every current subscriber, but it does not
        // clear those bits. Each linked session path entry is then notified. Resetting to EMPTY
        // makes a later link start with a fresh map.
        notifyCallbacks(this, onUnsubscribe);
        for (ObjectCursor<SessionPathSubscriptions> linked : sessionPathSubscriptions.values()) {
            linked.value.onLinkableTopicRemoved(this, onUnsubscribe);
        }
        sessionPathSubscriptions = EMPTY;
    }

    @Override
    public final void addSubscription(int subscriberId) {
        // The guard against a duplicate subscriber is only an assertion, so it is checked only
        // when assertions are enabled.
        assert !hasSubscriber(subscriberId);
        super.addSubscription(subscriberId);
    }

    /**
     * Membership and statistics are kept apart: this adds 1 to the removal monitor count and
     * records the id in the metrics. The decrement method mirrors it and is also driven by
     * notifyCallbacks.
     */
    public final void incrementSubscriptionStatistics(int subscriberId) {
        increaseSubscriberCount();
        incrementSubscriptionMetrics(subscriberId);
    }

    public final void decrementSubscriptionStatistics(int subscriberId) {
        decreaseSubscriberCount(1);
        decrementSubscriptionMetrics(subscriberId);
    }

    /**
     * @param subscribers
     * @param temporaryBitSet  temp used to minimise allocation
     * @param onUnsubscribe
     * @return <code>true</code> if the topic has no subscribers following the removal
     */
    final boolean removeSubscribers(
            BitSet subscribers,
            BitSet temporaryBitSet,
            UnsubscriptionCallback onUnsubscribe) {
        // temporaryBitSet should be clear on entry, because or() adds to any bits it already
        // holds. Example: subscribers {1,3,5} and this {3,4,5} give temp {1,3,5}, then {3,5} after
        // and(). andNot leaves this as {4}, callbacks run for 3 and 5, and the method returns
        // false. On return, temp still holds the removed ids.
        temporaryBitSet.or(subscribers); // do not modify subscribers.
        temporaryBitSet.and(this);
        andNot(temporaryBitSet);
        notifyCallbacks(temporaryBitSet, onUnsubscribe);
        return isEmpty();
    }

    private void notifyCallbacks(BitSet bs, UnsubscriptionCallback onUnsubscribe) {
        // Only ids for which the callback returns true lose their statistics. A false return
        // leaves the counts and metrics as they were.
        if (!bs.isEmpty()) {
            UnsafeBitSetAccess.forEach(bs, i -> {
                if (onUnsubscribe.apply(this, i)) {
                    decrementSubscriptionStatistics(i);
                }
            });
        }
    }

    protected void increaseSubscriberCount() {
        topic.getTopicRemovalMonitor().changeSubscriberCount(1);
    }

    protected void decreaseSubscriberCount(int subscribers) {
        // Zero makes no monitor call. A negative count is rejected only by the assertion.
        assert subscribers >= 0;
        if (subscribers > 0) {
            topic.getTopicRemovalMonitor().changeSubscriberCount(-subscribers);
        }
    }

    private void incrementSubscriptionMetrics(int subscriberId) {
        metrics.addSubscription(subscriberId);
    }

    private void decrementSubscriptionMetrics(int subscriberId) {
        metrics.removeSubscription(subscriberId);
    }

    public final void setTopicMetrics(MultiplexerTopicMetrics newMetrics) {
        // Moves the subscriptions from the old metrics to the new ones before swapping the field,
        // so the current subscribers are counted in exactly one metrics object.
        metrics.removeSubscriptions(this);
        newMetrics.addSubscriptions(this);
        metrics = newMetrics;
    }

    @Override
    public final void onWriteMessage(int valuePayloadSize, int compressedPayloadSize) {
        // Each written message's value and compressed payload sizes go to whichever metrics object
        // is current.
        metrics.addSubscriberUpdate(valuePayloadSize, compressedPayloadSize);
    }

    final void linkSessionPathSubscriptions(
            int sessionId,
            SessionPathSubscriptions sessionPathSubscriptions) {
        if (this.sessionPathSubscriptions == EMPTY) {
            this.sessionPathSubscriptions = HPPCFactory.createIntObjectMap();
        }
        // A second link for the same session id would overwrite the first entry. The assertion
        // reports that case by showing both entries.
        Subscriptions old = this.sessionPathSubscriptions.put(sessionId, sessionPathSubscriptions);
        assert old == null : old + ", " + sessionPathSubscriptions;
    }

    final void unlinkSessionPathSubscriptions(int sessionId) {
        // Removing a session id that was never linked has no effect.
        sessionPathSubscriptions.remove(sessionId);
    }

    /**
     * Returns the live map itself, which may be the shared EMPTY sentinel.
     */
    public final IntObjectMap<SessionPathSubscriptions> getSessionPathSubscriptions() {
        return sessionPathSubscriptions;
    }

    @Override
    public final String toString() {
        // Produces the simple class name, the topic path and the Subscriptions string inside
        // brackets.
        return String.format("%s[%s %s]",
            getClass().getSimpleName(),
            topic.getPath(),
            super.toString());
    }

    void diagnosticReport(
            MessageSizeAccumulator sizeAccumulator,
            Record<TopicFields> topicRecord,
            RecordReport<SubscriptionFields> subscriptionReport) throws IOException {
        int topicId = topic.getTopicId();

        topicRecord.set(TopicFields.ID, topicId);
        topicRecord.set(TopicFields.TYPE, topic.getTopicType());
        topicRecord.set(TopicFields.PATH, topic.getPath());

        // Standard nextSetBit walk: one subscription record per subscriber id in ascending order,
        // and none when the topic has no subscribers.
        for (int subscriberId = nextSetBit(0); subscriberId >= 0; subscriberId = nextSetBit(subscriberId + 1)) {
            subscriptionReport.set(SubscriptionFields.TOPIC_ID, topicId);
            subscriptionReport.set(SubscriptionFields.SUBSCRIBER_ID, subscriberId);
            subscriptionReport.nextRecord();
        }
    }
}
