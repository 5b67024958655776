/*
 * Subscribes the requesting session to the topics a selector expression matches, within the
 * request's scope. The expression is parsed first, and an IllegalArgumentException from the parser
 * is returned as a failed stage rather than thrown. Otherwise the session's subscribe call
 * receives a callback, and the returned future completes only when that callback runs.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service used by the client session to route the {@link TopicSelectionRequest}.
 * <p/>
 *
 */
@Immutable
public final class SubscriptionService implements Service<TopicSelectionRequest, Void, ClientSession> {

    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Construct with the given parser.
     */
    public SubscriptionService(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<Void> onRequest(
            ClientSession client,
            TopicSelectionRequest request) {

        // Final and assigned once, either by the parse or not at all, because the catch branch
        // returns.
        final InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(request.getTopicSelector());
        }
        catch (IllegalArgumentException e) {
            // Returning the failure keeps parse errors inside the stage, and the session is left
            // unchanged.
            return CompletableFuture.failedStage(e);
        }

        // Completed with null by the callback given to subscribe, not here, so the stage stays
        // pending until the session invokes that callback.
        CompletableFuture<Void> result = new CompletableFuture<>();
        client.subscribe(selector, request.getScope(), () -> result.complete(null));
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
