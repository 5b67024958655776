package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

/**
 * A topic that holds its own value, so it can be fetched and referenced.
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
