package com.dortaria.diffusion.replication.topic.streams;

import net.jcip.annotations.Immutable;

/**
 * The notice, in a replication stream, that a topic has been removed.
 */
@Immutable
public final class TopicRemoved {

    private final int topicId;

    /**
     * Constructor.
     *
     * @param topicId the identifier of the topic in the stream
     */
    public TopicRemoved(int topicId) {
        this.topicId = topicId;
    }

    /**
     * @return the identifier of the topic in the stream
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopicRemoved && ((TopicRemoved) o).topicId == topicId;
    }

    @Override
    public int hashCode() {
        return topicId;
    }

    @Override
    public String toString() {
        return "TopicRemoved[" + topicId + ']';
    }
}
