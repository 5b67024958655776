package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;

import net.jcip.annotations.Immutable;

/**
 * The subscription filters of the server: a session subscribes only to topics it can receive,
 * and through its selections only to topics they select.
 */
@Immutable
public final class SubscriptionFiltersImpl implements SubscriptionFilters {

    private final SubscriptionFilter subscriptionFilter;

    private final SubscriptionFilter selectedSubscriptionFilter;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers, by which topic content is checked against sessions
     */
    public SubscriptionFiltersImpl(SerialisationContext serialisers) {
        final SubscriptionFilter capability = new SessionCapabilitySubscriptionFilter(serialisers);
        subscriptionFilter = capability;
        selectedSubscriptionFilter = (state, subscriber, topic, selectionCache) ->
            subscriber.selects(topic.getPath(), selectionCache) &&
            capability.subscribe(state, subscriber, topic, selectionCache);
    }

    @Override
    public SubscriptionFilter getSubscriptionFilter() {
        return subscriptionFilter;
    }

    @Override
    public SubscriptionFilter getSelectedSubscriptionFilter() {
        return selectedSubscriptionFilter;
    }
}
