package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Told of each session removed from the subscribers of a topic.
 */
@FunctionalInterface
@MultiplexerOnly
public interface UnsubscriptionCallback {

    /**
     * A session was removed.
     *
     * @param topic the topic
     * @param subscriberId the identity of the session
     * @return true if the subscription statistics of the topic are to count the removal
     */
    boolean apply(MessageMultiplexerTopic topic, int subscriberId);
}
