package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.concurrent.CompletableFuture;

/**
 * The topics feature of a session: subscription to topics and streams of their values.
 */
public interface Topics {

    /**
     * @return the session of this feature
     */
    Session getSession();

    /**
     * Subscribes the session to the topics of a selector.
     *
     * @param selector the selector
     * @return completes when the server has processed the subscription
     */
    CompletableFuture<?> subscribe(TopicSelector selector);

    /**
     * Unsubscribes the session from the topics of a selector.
     *
     * @param selector the selector
     * @return completes when the server has processed the unsubscription
     */
    CompletableFuture<?> unsubscribe(TopicSelector selector);

    /**
     * Removes a stream added to this feature.
     *
     * @param stream the stream
     */
    void removeStream(Stream stream);

    /**
     * A stream of topic events added to this feature.
     */
    interface Stream {
    }

    /**
     * Why a session was unsubscribed from a topic.
     */
    enum UnsubscribeReason {
        /** The session asked. */
        REQUESTED,
        /** Another session, with the right permissions, asked. */
        CONTROL,
        /** The topic was removed. */
        REMOVAL,
        /** The session lost the permission to read the topic. */
        AUTHORIZATION,
        /** The session's queue was too full to take the topic's updates. */
        BACK_PRESSURE,
        /** The session tree branch mappings changed. */
        BRANCH_MAPPINGS
    }
}
