package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Checks the removal state of a topic with the other servers of a cluster.
 */
public interface ClusterTopicRemovalChecks {

    /**
     * Ask the cluster peers for the removal state of a topic.
     *
     * @param topicPath the topic path
     * @return a future for the combined response
     */
    CompletableFuture<TopicRemovalStateResponse> queryRemovalState(String topicPath);
}
