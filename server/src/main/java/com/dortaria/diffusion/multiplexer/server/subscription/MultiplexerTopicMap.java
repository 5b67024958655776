package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.CompositeMultiplexerTopicMetrics;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetricsImpl;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * The state for all topics on the multiplexer server.
 *
 * This class is not thread-safe. It should only be accessed from the
 * multiplexers primary thread.
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerTopicMap {
    private final IntObjectMap<MultiplexerTopic> topics = HPPCFactory.createIntObjectMap();
    /**
     * Holds only topics with at least one subscriber. It is kept in step by the direct
     * subscription hooks, doRemove and removeSubscribers.
     */
    private final IntObjectMap<MultiplexerTopic> subscribedTopics = HPPCFactory.createIntObjectMap();
    /**
     * Weak keys let an entry go once its TopicMetrics is no longer referenced elsewhere.
     */
    private final Map<TopicMetrics, MultiplexerTopicMetrics> metrics = new WeakHashMap<>();
    /**
     * One implementation per unwrapped metric, shared by every composite that contains it.
     */
    private final Map<TopicMetrics, MultiplexerTopicMetricsImpl> unwrappedMetrics = new WeakHashMap<>();
    /**
     * Topics about to be removed, keyed by path rather than id.
     */
    private final ObjectObjectMap<String, MultiplexerTopic> pendingRemovals = HPPCFactory.createObjectObjectMap();

    /**
     * Create a new topic state entry for the topic and the topic metrics.
     */
    public MultiplexerSourceTopic add(Topic topic, TopicMetrics topicMetrics, int clientCount) {
        final int topicId = topic.getTopicId();
        // A new topic must not reuse a path that is still pending removal. The message lookup runs
        // only when the assertion fails.
        assert !pendingRemovals.containsKey(topic.getPath()) : topic + ", " + pendingRemovals.get(topic.getPath())
            .getTopic();

        // clientCount is used only if no metrics exist yet for this TopicMetrics.
        MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);
        MultiplexerSourceTopic result = new MultiplexerSourceTopic(topic, multiplexerTopicMetrics, clientCount);

        MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Create a new topic referencing the {@code sourceTopic}.
     */
    public MultiplexerTopic addReference(
        Topic topic,
        Topic sourceTopic,
        TopicMetrics topicMetrics,
        int clientCount
    ) {
        final int topicId = topic.getTopicId();
        MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);
        // The source must already be in the map as a source topic. If its id maps to another kind,
        // the cast throws ClassCastException.
        MultiplexerSourceTopic source = getSourceTopic(sourceTopic);
        MultiplexerTopic result =
            new MultiplexerReferenceTopic(topic, multiplexerTopicMetrics, clientCount, source);

        MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Create a new derived topic that reports subscriptions to the given subscriber counter.
     */
    public MultiplexerSourceTopic addDerived(
        Topic topic,
        TopicRemovalMonitor subscriberCounter,
        TopicMetrics topicMetrics,
        int clientCount
    ) {
        final int topicId = topic.getTopicId();

        MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);
        MultiplexerSourceTopic result = new MultiplexerDerivedTopic(
            topic,
            multiplexerTopicMetrics,
            clientCount,
            subscriberCounter);

        MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;

        return result;
    }

    /**
     * Returns the {@link MultiplexerSourceTopic} for the topic.
     */
    public MultiplexerSourceTopic getSourceTopic(final Topic topic) {
        MultiplexerSourceTopic result = (MultiplexerSourceTopic) this.getTopic(topic.getTopicId());
        assert result != null : "Unknown source " + topic;
        return result;
    }

    /**
     * Returns the {@link MultiplexerReferenceTopic} for the topic.
     *
     * @param topic the topic for which to return the {@code MultiplexerReferenceTopic}.
     * @return the {@code MultiplexerReferenceTopic} for the {@code topic}.
     */
    public MultiplexerReferenceTopic getReferenceTopic(final Topic topic) {
        MultiplexerReferenceTopic result = (MultiplexerReferenceTopic) this.getTopic(topic.getTopicId());
        assert result != null : "Unknown source " + topic;
        return result;
    }

    public MultiplexerTopic getTopic(final int topicId) {
        return topics.get(topicId);
    }

    /**
     * Remove the topic state entry for the topic, or a pending removal with
     * the same path.
     *
     * Returns the removed state, or null if there was none.
     */
    public MultiplexerTopic remove(Topic topic) {

        // Both the id entry and any pending entry for the same path are removed.
        MultiplexerTopic removed = doRemove(topic);
        MultiplexerTopic pendingRemoval = pendingRemovals.remove(topic.getPath());

        if (removed != null) {
            // Consistency check
            assert pendingRemoval == null || removed == pendingRemoval;
        }
        else {
            // Nothing was found under this topic's id, but a pending removal has the same path. It
            // is removed under its own topic id and returned instead.
            if (pendingRemoval != null) {
                doRemove(pendingRemoval.getTopic());
                return pendingRemoval;
            }
        }

        return removed;
    }

    private MultiplexerTopic doRemove(Topic topic) {
        final int topicId = topic.getTopicId();
        final MultiplexerTopic result = topics.remove(topicId);
        // subscribedTopics only ever holds topics with subscribers, so there is nothing to remove
        // otherwise.
        if (result != null && result.hasSubscribers()) {
            subscribedTopics.remove(topicId);
        }
        return result;
    }

    /**
     * Unsubscribe the clients in the set from all subscribed topics.
     *
     * Subscribed topic entries that become empty are removed.
     */
    public void removeSubscribers(BitSet subscribers, BitSet temporaryBitSet, UnsubscriptionCallback onUnsubscribe) {
        // removeAll drops exactly the topics whose removeSubscribers returns true, that is, topics
        // left with no subscribers.
        subscribedTopics.removeAll(
            (topicId, topic) -> topic.removeSubscribers(subscribers, temporaryBitSet, onUnsubscribe));
    }

    /**
     * Build a report for all topics and subscribers.
     */
    public void diagnosticReport(
        RecordReport<TopicFields> topicReport, RecordReport<SubscriptionFields> subscriptionReport)
        throws IOException {
        MessageSizeAccumulator accumulator = new MessageSizeAccumulator();
        for (Iterator<IntObjectCursor<MultiplexerTopic>> t = topics.iterator(); t.hasNext();) {
            t.next().value.diagnosticReport(accumulator, topicReport, subscriptionReport);
            // Each topic fills the current topic record, which is then closed here.
            topicReport.nextRecord();
        }
    }

    /**
     * Iterate over all topics in the map
     */
    public void forEachTopic(Consumer<? super MultiplexerTopic> action) {
        topics.forEach((IntObjectProcedure<MultiplexerTopic>) (topicId, topic) -> action.accept(topic));
    }

    /**
     * Preserve existing statistics, setting the topic metrics of a topic to be based on
     * {@code newMetrics}.
     */
    public void setTopicMetrics(Topic topic, TopicMetrics newMetrics) {
        MultiplexerTopic mt = getTopic(topic.getTopicId());
        // mt.size() is used as the client count only if new metrics have to be created for
        // newMetrics.
        mt.setTopicMetrics(multiplexerMetricsFor(newMetrics, mt.size()));
    }

    private MultiplexerTopicMetrics multiplexerMetricsFor(TopicMetrics topicMetrics, int clientCount) {
        return metrics.computeIfAbsent(topicMetrics, key -> {
            // Each unwrapped part maps to a single shared implementation. For example, if key X
            // unwraps to [A,B] and key Y unwraps to [A], then X gets a composite of A's and B's
            // implementations and Y gets A's implementation itself.
            List<MultiplexerTopicMetricsImpl> parts = key
                .unwrappedStream()
                .map(unwrapped ->
                    unwrappedMetrics.computeIfAbsent(
                        unwrapped,
                        ignored -> new MultiplexerTopicMetricsImpl(clientCount))
                )
                .collect(Collectors.toList());
            // A single part is used directly, without a composite wrapper.
            return parts.size() == 1 ? parts.get(0) : new CompositeMultiplexerTopicMetrics(parts);
        });
    }

    /**
     * Iterate over all topic metrics, accumulating changes in the multiplexer to the original metrics and
     * resetting them.
     */
    public void accumulateTopicMetrics() {
        // Only the unwrapped implementations are visited, so a metric shared by several composites
        // is accumulated and cleared once.
        for (Map.Entry<TopicMetrics, MultiplexerTopicMetricsImpl> e : unwrappedMetrics.entrySet()) {
            e.getValue().accumulateAndClear(e.getKey());
        }
    }

    /**
     * Called before a subscription on the multiplexer.
     */
    public void onBeforeDirectSubscription(MultiplexerTopic multiplexerTopic) {
        // Must be called before the subscriber is added. The first subscriber is recognised by
        // hasSubscribers still being false.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.put(multiplexerTopic.getTopicId(), multiplexerTopic);
        }
    }

    /**
     * Called after an unsubscription on the multiplexer.
     */
    public void onAfterDirectUnsubscription(MultiplexerTopic multiplexerTopic) {
        // Must be called after the subscriber is removed, so the last unsubscription sees no
        // subscribers.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.remove(multiplexerTopic.getTopicId());
        }
    }

    /**
     * Records the existing state of the topic, if any, as pending removal by path.
     */
    public void prepareRemoval(BasicTopic topic) {
        MultiplexerTopic existing = getTopic(topic.getTopicId());
        if (existing != null) {
            // At most one pending removal per path. A later remove with the same path but a
            // different id finds this entry.
            MultiplexerTopic replaced = pendingRemovals.put(existing.getPath(), existing);
            assert replaced == null : (replaced.getTopic() + ", " + topic);
        }
    }

    /**
     * Called immediately before discarding the state of an incomplete topic.
     */
    public void discardIncompleteRemoval(MultiplexerTopic mt) {
        MultiplexerTopic pendingRemoval = pendingRemovals.remove(mt.getPath());
        // Any pending entry for this path must be this same topic.
        assert pendingRemoval == null || pendingRemoval == mt : (mt + " != " + pendingRemoval);
    }
}
