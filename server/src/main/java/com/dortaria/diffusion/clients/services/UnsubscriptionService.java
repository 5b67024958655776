/*
 * Unsubscribes the requesting session, within the request's scope, from the topics a selector
 * expression matches, giving REQUESTED as the reason. It takes the same TopicSelectionRequest as
 * SubscriptionService. The expression is parsed first, and an IllegalArgumentException is returned
 * as a failed future with the session unchanged. On success the unsubscribe runs synchronously and
 * an already-completed null stage is returned, with no callback awaited as in the subscribe path.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service used by the client session to route the {@link TopicSelectionRequest}.
 */
@Immutable
public class UnsubscriptionService implements Service<TopicSelectionRequest, Void, ClientSession> {
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Construct with the given parser.
     */
    public UnsubscriptionService(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<Void> onRequest(
            ClientSession client,
            TopicSelectionRequest request) {
        InternalTopicSelector selector;
        try {
            // A parse failure ends the request here, before the session is touched.
            selector = topicSelectorParser.parse(request.getTopicSelector());
        }
        catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }

        // The scope from the request limits removal to that scope, unlike UnsubscribeAllService,
        // which removes every scope.
        client.unsubscribe(selector, request.getScope(), Topics.UnsubscribeReason.REQUESTED);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
