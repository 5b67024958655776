/*
 * Answers a TopicRemovalClusterStateRequest by looking up the requested path in the local topic
 * tree. If a topic is found there, the topic removal context is asked for that topic's removal
 * state by its topic id.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Queries the state of a local cluster topic removal.
 *
 */
@Immutable
public final class QueryClusterTopicRemovalStateService implements
        Service<TopicRemovalClusterStateRequest, TopicRemovalStateResponse, Object> {

    /**
     * The topic tree.
     */
    private final TopicTree theTopicTree;

    /**
     * The topic removal context.
     */
    private final TopicRemovalContext theTopicRemovalContext;

    /**
     * Create service.
     *
     * @param topicTree the topic tree
     * @param topicRemovalContext context for managing topic removal.
     */
    public QueryClusterTopicRemovalStateService(
            TopicTree topicTree,
            TopicRemovalContext topicRemovalContext) {
        theTopicTree = topicTree;
        theTopicRemovalContext = topicRemovalContext;
    }

    @Override
    public CompletionStage<TopicRemovalStateResponse> onRequest(Object session, TopicRemovalClusterStateRequest request) {
        final Topic topic = theTopicTree.findTopic(request.getTopicPath());
        if (topic != null) {
            // The path is looked up only once, so the query uses the id found here even if the
            // tree changes before the removal context answers.
            return theTopicRemovalContext.queryTopicRemovalState(topic.getTopicId());
        }
        // A path with no topic in the tree is answered at once with an already completed
        // SATISFIED_NO_SUBSCRIPTIONS, and the removal context is never consulted.
        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
