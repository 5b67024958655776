package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * Composite implementation of {@link TopicMetrics}: a topic that several
 * collectors gather contributes to the metrics of each. Every event is
 * forwarded to each simple delegate.
 */
@Immutable
final class CompositeTopicMetrics extends AbstractCompositeMetrics<SimpleTopicMetrics> implements TopicMetrics {

    private static final Comparator<SimpleTopicMetrics> ORDER_BY_COLLECTOR =
        Comparator.comparing(
            SimpleTopicMetrics::getCollectorName,
            Comparator.nullsFirst(String::compareTo));

    private CompositeTopicMetrics(List<SimpleTopicMetrics> delegates) {
        super(delegates.toArray(new SimpleTopicMetrics[0]));
    }

    /**
     * Composes two topic metrics.
     *
     * @param a one
     * @param b the other
     * @return the composite
     */
    static CompositeTopicMetrics compose(TopicMetrics a, TopicMetrics b) {
        final List<SimpleTopicMetrics> unwrapped = new ArrayList<>();
        unwrapped.addAll(unwrap(a));
        unwrapped.addAll(unwrap(b));
        return new CompositeTopicMetrics(unwrapped);
    }

    private static List<SimpleTopicMetrics> unwrap(TopicMetrics m) {
        if (m instanceof CompositeTopicMetrics) {
            return Arrays.asList(((CompositeTopicMetrics) m).delegates());
        }
        return Collections.singletonList((SimpleTopicMetrics) m);
    }

    @Override
    public void incrementCount() {
        for (TopicMetrics d : delegates()) {
            d.incrementCount();
        }
    }

    @Override
    public void decrementCount() {
        for (TopicMetrics d : delegates()) {
            d.decrementCount();
        }
    }

    @Override
    public void addMultiplexerMetrics(long nSubscriptions, long nSubscribers, long nSubscriberUpdates,
        long nSubscriberUpdateBytes, long nSubscriberUpdateCompressedBytes) {
        for (TopicMetrics d : delegates()) {
            d.addMultiplexerMetrics(nSubscriptions, nSubscribers, nSubscriberUpdates, nSubscriberUpdateBytes,
                nSubscriberUpdateCompressedBytes);
        }
    }

    @Override
    public void addBytes(long numBytes) {
        for (TopicMetrics d : delegates()) {
            d.addBytes(numBytes);
        }
    }

    @Override
    public void addPersistenceBytes(long numBytes) {
        for (TopicMetrics d : delegates()) {
            d.addPersistenceBytes(numBytes);
        }
    }

    @Override
    public void addValueUpdate(int valueLength, int deltaLength) {
        for (TopicMetrics d : delegates()) {
            d.addValueUpdate(valueLength, deltaLength);
        }
    }

    @Override
    public void addDeltaUpdate(int valueLength, int deltaLength) {
        for (TopicMetrics d : delegates()) {
            d.addDeltaUpdate(valueLength, deltaLength);
        }
    }

    @Override
    public void addValues(int numValues) {
        for (TopicMetrics d : delegates()) {
            d.addValues(numValues);
        }
    }

    @Override
    public Stream<TopicMetrics> unwrappedStream() {
        return Stream.of(delegates());
    }

    @Override
    public void applyToDifference(TopicMetrics other, Consumer<TopicMetrics> onlyInThis,
        Consumer<TopicMetrics> onlyInOther) {
        applyToDifference(this, onlyInThis, other, onlyInOther);
    }

    /**
     * Calls a consumer for every collector's metrics in one metrics but not
     * the other.
     *
     * @param a the first metrics
     * @param onlyInA called with the metrics in a but not b
     * @param b the second metrics
     * @param onlyInB called with the metrics in b but not a
     */
    static void applyToDifference(
        TopicMetrics a,
        Consumer<TopicMetrics> onlyInA,
        TopicMetrics b,
        Consumer<TopicMetrics> onlyInB) {
        applyToDifference(a, onlyInA, b, onlyInB, ORDER_BY_COLLECTOR);
    }
}
