package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The topics feature with what the server uses for its own sessions with other servers.
 */
public interface InternalTopics extends Topics {

    /**
     * Adds a stream of the topics a selector selects.
     *
     * @param selector the selector
     * @param stream the stream
     */
    void addTopicStream(TopicSelector selector, TopicStream stream);

    /**
     * Stops the session keeping the latest value of each topic, which the server keeps itself.
     */
    void disableValueCaching();

    /**
     * Asks the server to send the full specifications of the topics.
     *
     * @return completes when the server has agreed
     */
    CompletableFuture<?> setTopicDetailsLevel();

    /**
     * @return the routing of the session's topics
     */
    TopicRoutingImpl getTopicRouting();

    /**
     * @return true if the server supports missing topic notifications
     */
    boolean supportsMissingTopicNotifications();

    /**
     * Tells the server that a session selected topics that do not exist.
     *
     * @param selector the selector
     * @param sessionProperties the properties of the session that selected them
     * @param serverNames the names of the servers the notification passed through
     * @param serverIds the instances of those servers
     * @return completes when the server has been told
     */
    CompletableFuture<?> notifyMissingTopic(
        TopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds);

    /**
     * Receives the topics, values and deltas of a stream. Values and deltas are given in their
     * binary form.
     */
    interface TopicStream extends Topics.Stream {

        /**
         * @param topicPath the path of a topic the session is now subscribed to
         * @param specification its specification
         */
        void onSubscription(String topicPath, TopicSpecification specification);

        /**
         * @param topicPath the path of a topic the session is no longer subscribed to
         * @param specification its specification
         * @param reason why
         */
        void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason);

        /**
         * @param topicPath the path
         * @param specification the specification
         * @param value the new value
         */
        void onValue(String topicPath, TopicSpecification specification, IBytes value);

        /**
         * @param topicPath the path
         * @param specification the specification
         * @param delta a delta to apply to the value
         */
        void onDelta(String topicPath, TopicSpecification specification, IBytes delta);

        /**
         * The stream was removed or the session closed.
         */
        void onClose();

        /**
         * @param errorReason why the stream failed
         */
        void onError(ErrorReason errorReason);
    }
}
