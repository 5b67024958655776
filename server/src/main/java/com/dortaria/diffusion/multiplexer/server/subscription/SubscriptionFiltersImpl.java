/*
 * Builds three subscription filters once from a single session capability filter and returns the
 * same instances on every call. The two composite filters test a cheap condition first and consult
 * the capability filter only when that condition has not already taken the subscription over.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;

import net.jcip.annotations.Immutable;

/**
 * The subscription filters, based on the topic types that each session can receive.
 */
@Immutable
public final class SubscriptionFiltersImpl implements SubscriptionFilters {

    private final SubscriptionFilter theTopicTypeFilter;
    private final SubscriptionFilter theSubscriptionFilter;
    private final SubscriptionFilter theSelectedSubscriptionFilter;

    /**
     * Constructor.
     *
     * @param serialisers used to check which topic types a session can receive
     */
    public SubscriptionFiltersImpl(SerialisationContext serialisers) {
        final SubscriptionFilter capability = new SessionCapabilitySubscriptionFilter(serialisers);
        theTopicTypeFilter = capability;
        // This filter short-circuits, so a session that already subscribes is taken over without a
        // capability check, and no duplicate subscription is made.
        theSubscriptionFilter = (state, subscriber, topic, selectionCache) ->
            topic.hasSubscriber(subscriber.getIdentity()) ||
            capability.subscribe(state, subscriber, topic, selectionCache);
        // A topic outside the session's selections is taken over at once, and only selected topics
        // reach the capability check.
        theSelectedSubscriptionFilter = (state, subscriber, topic, selectionCache) ->
            !subscriber.selects(topic.getPath(), selectionCache) ||
            capability.subscribe(state, subscriber, topic, selectionCache);
    }

    @Override
    public SubscriptionFilter getSubscriptionFilter() {
        return theSubscriptionFilter;
    }

    @Override
    public SubscriptionFilter getSelectedSubscriptionFilter() {
        return theSelectedSubscriptionFilter;
    }

    @Override
    public SubscriptionFilter getTopicTypeFilter() {
        return theTopicTypeFilter;
    }
}
