package com.dortaria.diffusion.multiplexer.server.subscription;

/**
 * The filters applied when sessions subscribe to topics. A filter returns true when it takes
 * over a subscription, which then is not completed at once: here, when the subscription must not
 * be made.
 */
public interface SubscriptionFilters {

    /**
     * @return the filter for subscriptions that a session asked for: it takes over those to
     *         topics the session can't receive or already subscribes to
     */
    SubscriptionFilter getSubscriptionFilter();

    /**
     * @return the filter for subscriptions found by evaluating a session's selections: it also
     *         takes over those to topics the session does not select
     */
    SubscriptionFilter getSelectedSubscriptionFilter();

    /**
     * @return the filter that takes over subscriptions to topics whose type the session can't
     *         receive
     */
    SubscriptionFilter getTopicTypeFilter();
}
