package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * A request to add a topic.
 */
@Immutable
public final class TopicAddRequest {

    private final String topicPath;
    private final TopicSpecification topicSpecification;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic specification
     */
    public TopicAddRequest(String topicPath, TopicSpecification topicSpecification) {
        this.topicPath = topicPath;
        this.topicSpecification = topicSpecification;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the topic specification
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    @Override
    public String toString() {
        return "TopicAddRequest[" + "topicPath=" + topicPath + ", " + "topicSpecification=" + topicSpecification + ']';
    }
}
