package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Answers queries about whether the removal policy of a topic is satisfied on this server.
 */
public interface TopicRemovalContext {

    /**
     * Query the removal state of a topic.
     *
     * @param topicId the topic id
     * @return a future for the removal state
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);
}
