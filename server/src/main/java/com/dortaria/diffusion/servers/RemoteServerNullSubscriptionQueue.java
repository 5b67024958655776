package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * The subscription queue of a remote server while it is not connected:
 * there is no session to subscribe, so requests are dropped; the views are
 * subscribed again when the server connects.
 */
enum RemoteServerNullSubscriptionQueue implements RemoteServerSubscriptionQueue {

    /** The queue. */
    NULL_QUEUE;

    @Override
    public void subscribe(TopicViewModel view) {
    }

    @Override
    public void unsubscribe(List<String> topics) {
    }

    @Override
    public void clear() {
    }
}
