package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Replicates the primary topics that a selector selects through a fan-out connection.
 */
public interface FanOutLink {

    /**
     * @return the selector of the primary topics
     */
    InternalTopicSelector getSelector();

    /**
     * Subscribes to the primary topics.
     *
     * @param topics the topics feature of the connection's session
     * @throws SessionClosedException if the session is closed
     */
    void start(InternalTopics topics) throws SessionClosedException;

    /**
     * @param topicPath the path of a primary topic that was subscribed
     * @param specification its specification
     */
    void addTopic(String topicPath, TopicSpecification specification);

    /**
     * @param topicPath the topic path
     * @param content the new value
     */
    void onValue(String topicPath, IBytes content);

    /**
     * @param topicPath the topic path
     * @param content the delta
     */
    void onDelta(String topicPath, IBytes content);

    /**
     * @param topicPath the path of a primary topic that was unsubscribed
     */
    void removeTopic(String topicPath);

    /**
     * Stops replicating.
     */
    void close();
}
