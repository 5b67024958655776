/*
 * Answers a topic removal state request by passing its topic ID to RemoteServerTopicRouting and
 * returning that routing's completion stage unchanged.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link Service} for querying the removal state of a topic.
 *
 */
@Immutable
public final class QueryTopicRemovalStateService
    implements
    Service<TopicRemovalStateRequest, TopicRemovalStateResponse, InternalSession> {

    private final RemoteServerTopicRouting theTopicRouting;

    /**
     * Construct.
     *
     * @param topicRouting the topic routing.
     */
    public QueryTopicRemovalStateService(RemoteServerTopicRouting topicRouting) {
        theTopicRouting = topicRouting;
    }

    @Override
    public CompletionStage<TopicRemovalStateResponse> onRequest(
        InternalSession session,
        TopicRemovalStateRequest command) {

        // The requesting session is not used; the response comes solely from the routing's query
        // for the command's topic ID.
        return theTopicRouting.queryTopicRemovalState(command.getTopicId());
    }

    @Override
    public String toString() {
        // The routing field is left out, so every instance prints the same name.
        return getClass().getSimpleName();
    }
}
