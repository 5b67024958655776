package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

/**
 * A topic with a type and a retained value, so it can be fetched and referenced: a topic that holds its own value,
 * or a reference topic, whose value comes from its source.
 */
public interface SourceTopic extends Topic {

    /**
     * @return the topic type
     */
    TopicType getTopicType();

    /**
     * @return the value retained by the topic, or null if it has none
     */
    IBytes getRetainedBinaryValue();
}
