package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;

/**
 * Filters subscription requests in the multiplexer context.
 *
 */
@MultiplexerOnly
@FunctionalInterface
public interface SubscriptionFilter {

    /**
     * Determine whether a subscription should be filtered.
     *
     * @param serverMultiplexerState the server multiplexer state
     * @param subscriberSessionState the subscriber's multiplexer state
     * @param topic the subscribed topic
     * @param selectionCache the selection cache for this session
     * @return <code>true</code> if the subscription is filtered out
     */
    boolean subscribe(ServerMultiplexerState serverMultiplexerState,
                      SubscriberMultiplexerState subscriberSessionState,
                      MultiplexerTopic topic,
                      SelectionCache selectionCache);

}
