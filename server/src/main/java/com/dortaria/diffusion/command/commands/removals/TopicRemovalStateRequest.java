package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * A request for the state of the removal condition of a topic.
 */
@Immutable
public final class TopicRemovalStateRequest {

    private final int topicId;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     */
    public TopicRemovalStateRequest(int topicId) {
        this.topicId = topicId;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public String toString() {
        return "TopicRemovalStateRequest[" + "topicId=" + topicId + ']';
    }
}
