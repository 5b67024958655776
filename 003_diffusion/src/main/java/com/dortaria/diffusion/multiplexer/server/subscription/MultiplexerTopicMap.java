/*
 * Keeps every multiplexer topic keyed by integer topic id, plus a second map holding only topics
 * that currently have direct subscribers, so bulk subscriber removal visits only those topics.
 * Topics are stored as source, reference or derived entries, and a reference entry is bound to the
 * source entry already stored under its source topic's id. Metrics containers are cached in weak
 * maps keyed by TopicMetrics, so topics sharing a TopicMetrics share one container, and
 * accumulateTopicMetrics pushes collected values back into each underlying TopicMetrics. The
 * subscribed-topic map stays correct only if callers invoke onBeforeDirectSubscription before
 * adding a direct subscriber and onAfterDirectUnsubscription after removing one.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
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
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map containing the individual {@link com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic}
 * objects stored by the multiplexer.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerTopicMap {

    /**
     * Every topic added through add, addReference or addDerived, keyed by topic id until remove is
     * called.
     */
    private final IntObjectMap<MultiplexerTopic> topics = HPPCFactory.createIntObjectMap();

    /**
     * Topics with at least one direct subscriber.
     */
    private final IntObjectMap<MultiplexerTopic> subscribedTopics = HPPCFactory.createIntObjectMap();

    /**
     * Container handed to topics for each TopicMetrics; weak keys let an entry be dropped once its
     * TopicMetrics is otherwise unreachable.
     */
    private final Map<TopicMetrics, MultiplexerTopicMetrics> metrics = new WeakHashMap<>();

    /**
     * One implementation per unwrapped TopicMetrics, shared by every container built from it, so a
     * part used by several composites is still accumulated only once.
     */
    private final Map<TopicMetrics, MultiplexerTopicMetricsImpl> unwrappedMetrics = new WeakHashMap<>();

    /**
     * Add a source topic.
     */
    public MultiplexerTopic add(
            final Topic topic,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        // On a cache hit the existing container is reused and clientCount is ignored; it only
        // sizes containers created on a miss.
        final MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);

        final MultiplexerTopic result = new MultiplexerSourceTopic(topic, multiplexerTopicMetrics, clientCount);
        final MultiplexerTopic previous = topics.put(topicId, result);
        // With assertions disabled, a duplicate topic id silently replaces the earlier entry in
        // the map.
        assert previous == null : "existing entry found for " + topic;
        return result;
    }

    /**
     * Add a reference topic.
     */
    public MultiplexerTopic addReference(
            final Topic topic,
            final Topic sourceTopic,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);

        // The source topic must already be stored here; the reference entry holds the existing
        // source entry rather than a new one.
        final MultiplexerSourceTopic source = getSourceTopic(sourceTopic);
        final MultiplexerTopic result = new MultiplexerReferenceTopic(topic, multiplexerTopicMetrics, clientCount, source);
        final MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;
        return result;
    }

    /**
     * Add a derived topic
     *
     * @param subscriberCounter trigger for removal of value streams
     */
    public MultiplexerSourceTopic addDerived(
            final Topic topic,
            final TopicRemovalMonitor subscriberCounter,
            final TopicMetrics topicMetrics,
            final int clientCount) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopicMetrics multiplexerTopicMetrics = multiplexerMetricsFor(topicMetrics, clientCount);

        final MultiplexerSourceTopic result =
                new MultiplexerDerivedTopic(topic, multiplexerTopicMetrics, clientCount, subscriberCounter);
        final MultiplexerTopic previous = topics.put(topicId, result);
        assert previous == null : "existing entry found for " + topic;
        return result;
    }

    /**
     * Get a source topic
     */
    public MultiplexerSourceTopic getSourceTopic(
            final Topic topic) {

        // An absent id yields null, which is caught only by the assertion; an id holding a
        // non-source entry fails the cast with ClassCastException.
        final MultiplexerSourceTopic result = (MultiplexerSourceTopic) getTopic(topic.getTopicId());
        assert result != null : "Unknown source topic " + topic;
        return result;
    }

    /**
     * Get a reference topic
     */
    public MultiplexerReferenceTopic getReferenceTopic(
            final Topic topic) {

        // Same lookup as getSourceTopic, so a missing id gives null and an id holding a different
        // kind of entry fails the cast.
        final MultiplexerReferenceTopic result = (MultiplexerReferenceTopic) getTopic(topic.getTopicId());
        assert result != null : "Unknown source topic " + topic;
        return result;
    }

    /**
     * Get a topic
     */
    public MultiplexerTopic getTopic(
            final int topicId) {

        return topics.get(topicId);
    }

    /**
     * Remove a topic
     *
     * @return the removed topic
     */
    public MultiplexerTopic remove(
            final Topic topic) {

        final int topicId = topic.getTopicId();
        final MultiplexerTopic result = topics.remove(topicId);
        // The subscribed map only ever holds topics with subscribers, so it needs updating only in
        // that case; otherwise it would keep a removed topic and removeSubscribers would still
        // visit it.
        if (result != null && result.hasSubscribers()) {
            subscribedTopics.remove(topicId);
        }
        return result;
    }

    /**
     * Remove all subscriptions for the given subscribers
     *
     * @param subscribers the subscribers to remove
     * @param temporaryBitSet temporary BitSet
     */
    public void removeSubscribers(
            final BitSet subscribers,
            final BitSet temporaryBitSet,
            final UnsubscriptionCallback onUnsubscribe) {

        // removeAll drops each subscribed entry whose removeSubscribers returns true; the main
        // topics map is left untouched.
        subscribedTopics.removeAll(
                (topicId, topic) -> topic.removeSubscribers(subscribers, temporaryBitSet, onUnsubscribe));
    }

    /**
     * Produce a report
     */
    public void diagnosticReport(
            final RecordReport<TopicFields> topicReport,
            final RecordReport<SubscriptionFields> subscriptionReport)
            throws IOException {

        // A single accumulator is shared across all topics for the whole report.
        final MessageSizeAccumulator accumulator = new MessageSizeAccumulator();

        for (final IntObjectCursor<MultiplexerTopic> t: topics) {
            t.value.diagnosticReport(accumulator, topicReport, subscriptionReport);
            // Each topic becomes one record in the topic report, closed after that topic has
            // written its fields.
            topicReport.nextRecord();
        }
    }

    public void forEachTopic(final Consumer<? super MultiplexerTopic> action) {
        // The cast selects the HPPC procedure overload of forEach; the action receives only the
        // topic, not its id.
        topics.forEach((IntObjectProcedure<MultiplexerTopic>) (topicId, topic) -> action.accept(topic));
    }

    public void setTopicMetrics(Topic topic, TopicMetrics newMetrics) {
        MultiplexerTopic mt = getTopic(topic.getTopicId());
        // The topic must already be in the map, and its current size becomes the client count if a
        // new container has to be created.
        mt.setTopicMetrics(multiplexerMetricsFor(newMetrics, mt.size()));
    }

    /**
     * Cache or create metrics grouping for a given TopicMetrics.
     *
     * @param clientCount initial client count for a new metrics group
     * @return reusable metric container
     */
    private MultiplexerTopicMetrics multiplexerMetricsFor(TopicMetrics topicMetrics, int clientCount) {
        // A repeated TopicMetrics returns its cached container; on a miss each unwrapped part is
        // looked up or created, so a TopicMetrics unwrapping to A and B and another unwrapping to
        // A alone share the same implementation for A.
        return metrics.computeIfAbsent(topicMetrics, x -> {
            List<MultiplexerTopicMetricsImpl> parts =
                    x.unwrappedStream()
                     .map(y -> unwrappedMetrics.computeIfAbsent(y, z -> new MultiplexerTopicMetricsImpl(clientCount)))
                     .collect(Collectors.toList());
            // A single part is returned directly, avoiding a composite wrapper around one element.
            return parts.size() == 1
                ? parts.get(0)
                : new CompositeMultiplexerTopicMetrics(parts);
        });
    }

    /**
     * Accumulate the collected multiplexer metrics into each underlying TopicMetrics and clear them.
     */
    public void accumulateTopicMetrics() {
        // Iterating the unwrapped parts rather than the containers means each underlying
        // TopicMetrics receives its values once, even when several composites include it.
        for (Map.Entry<TopicMetrics, MultiplexerTopicMetricsImpl> e: unwrappedMetrics.entrySet()) {
            e.getValue().accumulateAndClear(e.getKey());
        }
    }

    /**
     * Register a topic that is about to gain its first direct subscriber.
     */
    public void onBeforeDirectSubscription(MultiplexerTopic multiplexerTopic) {
        // Checked before the subscriber is added, so only the first direct subscriber registers
        // the topic; later ones find it already present.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.put(multiplexerTopic.getTopicId(), multiplexerTopic);
        }
    }

    /**
     * Unregister a topic that has no remaining direct subscribers.
     */
    public void onAfterDirectUnsubscription(MultiplexerTopic multiplexerTopic) {
        // Checked after removal, so a topic that still has other direct subscribers stays
        // registered.
        if (!multiplexerTopic.hasSubscribers()) {
            subscribedTopics.remove(multiplexerTopic.getTopicId());
        }
    }

}
