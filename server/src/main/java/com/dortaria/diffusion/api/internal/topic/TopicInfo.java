package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicType;

/**
 * The path and type of a topic.
 */
public interface TopicInfo {

    /**
     * @return the topic path
     */
    String getPath();

    /**
     * @return the topic type
     */
    TopicType getTopicType();
}
