package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * Subscribes the session of a remote server to the topics that topic views
 * need.
 */
public interface RemoteServerSubscriptionHandler {

    /** @param view a topic view whose source topics to subscribe to */
    void subscribeView(TopicViewModel view);

    /** @param paths topics to unsubscribe from */
    void unsubscribe(List<String> paths);
}
