package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A request for the state, across the cluster, of the removal condition of a topic.
 */
@Immutable
public final class TopicRemovalClusterStateRequest {

    private final String topicPath;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     */
    public TopicRemovalClusterStateRequest(String topicPath) {
        this.topicPath = topicPath;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public String toString() {
        return "TopicRemovalClusterStateRequest[" + "topicPath=" + topicPath + ']';
    }
}
