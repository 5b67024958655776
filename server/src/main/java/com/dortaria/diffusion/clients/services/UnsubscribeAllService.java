/*
 * Unsubscribes the requesting session from every scope of the topics a selector matches, giving
 * REQUESTED as the reason. The selector is parsed first, and an IllegalArgumentException ends the
 * request as a failed future with no unsubscription. On success the session call is made
 * synchronously, and an already-completed null stage is returned, so the caller's stage does not
 * wait for anything after that call.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} to handle requests to unsubscribe all scopes from the specified selector.
 * <p/>
 *
 */
@Immutable
public final class UnsubscribeAllService implements Service<UnsubscribeAllRequest, Void, ClientSession> {

    private final ServerTopicSelectorParser theTopicSelectorParser;

    /**
     * Constructor.
     */
    public UnsubscribeAllService(ServerTopicSelectorParser topicSelectorParser) {
        theTopicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<Void> onRequest(ClientSession client, UnsubscribeAllRequest request) {

        final String selectorExpression = request.getSelector();
        final InternalTopicSelector selector;

        try {
            // The request carries only a selector expression, with no scope, so parsing it is the
            // sole validation performed.
            selector = theTopicSelectorParser.parse(selectorExpression);
        }
        catch (IllegalArgumentException e) {
            // A failed future is returned instead of a thrown exception, so the caller sees the
            // parse error through the stage.
            return CompletableFuture.failedFuture(e);
        }

        // Unlike UnsubscriptionService, no scope is taken from the request, and all scopes are
        // removed for the matched topics.
        client.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.REQUESTED);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
