/*
 * Removes every topic matched by a selector expression on behalf of a session. The stage completes
 * with the Integer produced by the topic removal services. The expression is parsed first, and a
 * parse failure is returned as a failed stage rather than thrown. Only a successfully parsed
 * selector reaches the removal services.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service to remove topics from the server.
 */
public final class TopicRemovalService implements Service<RemoveTopicsRequest, Integer, SessionDescription> {

    private final TopicRemovalServices topicRemovalServices;
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicRemovalServices services used to remove topics from the server
     * @param topicSelectorParser the parser for topic selector expressions
     */
    public TopicRemovalService(
            TopicRemovalServices topicRemovalServices,
            ServerTopicSelectorParser topicSelectorParser) {
        this.topicRemovalServices = topicRemovalServices;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<Integer> onRequest(SessionDescription session, RemoveTopicsRequest command) {
        final InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(command.getSelectorExpression());
        } catch (IllegalArgumentException e) {
            // A malformed expression ends here, so no removal is attempted and the caller sees the
            // IllegalArgumentException as the cause of the failed stage.
            return CompletableFuture.failedFuture(e);
        }

        // The removal stage is returned as it is, with no translation of its result or failure.
        return topicRemovalServices.removeTopics(session, selector);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
