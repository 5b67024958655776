package com.dortaria.diffusion.multiplexer.server.subscription;

/**
 * The filters a subscription must pass before it is made.
 */
public interface SubscriptionFilters {

    /**
     * @return the filter for subscriptions to a topic named directly
     */
    SubscriptionFilter getSubscriptionFilter();

    /**
     * @return the filter for subscriptions made because a session's topic selections select a topic
     */
    SubscriptionFilter getSelectedSubscriptionFilter();
}
