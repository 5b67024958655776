package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Composite implementation of {@link SessionMetrics}.
 * <p>
 * To use multiple metric collectors in combination, sessions must record event statistics in multiple
 * {@link SessionMetrics} objects. This class forwards every event to each of its simple leaf
 * implementations.
 *
 */
@Immutable
final class CompositeSessionMetrics extends AbstractCompositeMetrics<SimpleSessionMetrics> implements SessionMetrics {

    /**
     * Delegates are matched by collector name, with a null name sorting first. The difference walk
     * only pairs correctly if the delegate arrays follow this order.
     */
    private static final Comparator<SimpleSessionMetrics> ORDER_BY_COLLECTOR =
        Comparator.comparing(
            SimpleSessionMetrics::getCollectorName,
            Comparator.nullsFirst(String::compareTo));

    /**
     * Composes two sessions metrics.
     *
     * @param a one
     * @param b the other
     */
    static CompositeSessionMetrics compose(SessionMetrics a, SessionMetrics b) {
        // Nested composites are flattened, so delegates are always simple metrics. The result
        // keeps a's and b's delegates, sorted by collector name.
        List<SimpleSessionMetrics> unwrapped = new ArrayList<>();
        unwrapped.addAll(unwrap(a));
        unwrapped.addAll(unwrap(b));
        unwrapped.sort(ORDER_BY_COLLECTOR);
        return new CompositeSessionMetrics(unwrapped);
    }

    private CompositeSessionMetrics(List<SimpleSessionMetrics> delegates) {
        // toArray copies into a new array, so the composite does not share the list.
        super(delegates.toArray(new SimpleSessionMetrics[0]));
    }

    private static List<SimpleSessionMetrics> unwrap(SessionMetrics m) {
        if (m instanceof CompositeSessionMetrics) {
            CompositeSessionMetrics composite = (CompositeSessionMetrics) m;
            return Arrays.asList(composite.delegates());
        } else {
            // Anything that is not a composite must be a SimpleSessionMetrics, or the cast throws
            // ClassCastException.
            return Collections.singletonList((SimpleSessionMetrics) m);
        }
    }

    @Override
    public void incrementOpenSessions() {
        // Each event goes to every delegate in array order. An empty composite ignores events.
        for (SessionMetrics d : delegates()) {
            d.incrementOpenSessions();
        }
    }

    @Override
    public void decrementOpenSessions() {
        for (SessionMetrics d : delegates()) {
            d.decrementOpenSessions();
        }
    }

    @Override
    public void incrementConnectedSessions() {
        for (SessionMetrics d : delegates()) {
            d.incrementConnectedSessions();
        }
    }

    @Override
    public void decrementConnectedSessions() {
        for (SessionMetrics d : delegates()) {
            d.decrementConnectedSessions();
        }
    }

    @Override
    public void updateInboundMessages(long messageCount, long billedMessageCount, long bytesReceived) {
        for (SessionMetrics d : delegates()) {
            d.updateInboundMessages(messageCount, billedMessageCount, bytesReceived);
        }
    }

    @Override
    public void updateOutboundMessages(long messageCount, long billedMessageCount, long bytesSent) {
        for (SessionMetrics d : delegates()) {
            d.updateOutboundMessages(messageCount, billedMessageCount, bytesSent);
        }
    }

    /**
     * Iterates the collectors of the two metrics and calls a consumer for every collector in
     * one metrics but not the other.
     *
     * @param a the first metrics to compare
     * @param onlyInA called with the collectors present in a but absent from b
     * @param b the second metrics to compare
     * @param onlyInB called with the collectors present in b but absent from a
     */
    static void applyToDifference(
        SessionMetrics a,
        Consumer<SessionMetrics> onlyInA,
        SessionMetrics b,
        Consumer<SessionMetrics> onlyInB) {
        // Callbacks get single delegates, so a collector present in both metrics keeps its counts
        // untouched.
        applyToDifference(a, onlyInA, b, onlyInB, ORDER_BY_COLLECTOR);
    }
}
