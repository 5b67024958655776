package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The notice, in a replication stream, that a topic has been added, with its
 * value.
 */
@Immutable
public final class TopicAddedWithValue {

    private final TopicSpecificationInfo topicSpecificationInfo;
    private final byte[] value;

    /**
     * Constructor.
     *
     * @param topicSpecificationInfo the topic
     * @param value its value, which is not copied
     */
    public TopicAddedWithValue(TopicSpecificationInfo topicSpecificationInfo, byte[] value) {
        this.topicSpecificationInfo = Objects.requireNonNull(topicSpecificationInfo);
        this.value = Objects.requireNonNull(value);
    }

    /**
     * @return the topic
     */
    public TopicSpecificationInfo getTopicSpecificationInfo() {
        return topicSpecificationInfo;
    }

    /**
     * @return the value, which must not be changed
     */
    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TopicAddedWithValue[" + topicSpecificationInfo + ", " + value.length + " bytes]";
    }
}
