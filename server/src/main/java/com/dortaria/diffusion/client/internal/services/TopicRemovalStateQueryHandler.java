package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Answers a remote server's question about the removal state of a topic that the remote server
 * took from this server.
 */
@FunctionalInterface
public interface TopicRemovalStateQueryHandler {

    /**
     * @param path the path of the topic
     * @return the removal state of the topic
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path);
}
