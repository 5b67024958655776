package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * Queues the subscriptions of the session of a remote server, so that they
 * are made in order.
 */
public interface RemoteServerSubscriptionQueue {

    /** @param view a topic view whose source topics to subscribe to */
    void subscribe(TopicViewModel view);

    /** @param topics topics to unsubscribe from */
    void unsubscribe(List<String> topics);

    /** Discards queued requests. */
    void clear();
}
