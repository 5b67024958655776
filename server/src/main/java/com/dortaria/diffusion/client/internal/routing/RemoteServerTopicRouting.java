package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * The topic routing of a session that a server opens to a remote server, which also relays the
 * removal state of the topics it takes.
 */
public interface RemoteServerTopicRouting {

    /**
     * @param handler answers the remote server's questions about the removal state of topics
     */
    void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

    /**
     * @param topicId the id of a topic of the session
     * @return the removal state of the topic
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);

    /**
     * Tells the remote server whether the removal condition of a topic is satisfied.
     *
     * @param path the path of the topic
     * @param satisfied whether the condition is satisfied
     * @return completes when the remote server has been told
     */
    CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied);
}
