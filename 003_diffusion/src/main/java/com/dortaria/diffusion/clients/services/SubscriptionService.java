/*
 * Lets a session subscribe itself to the topics matched by the selector expression sent as the
 * request. onRequest parses the expression, reports a parse failure through the callback, and
 * otherwise hands the selector to the requesting session, answering only once that subscription
 * signals completion.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * A service for user sessions to subscribe themselves to topics
 *
 */
@Immutable
public final class SubscriptionService
    implements CommandService<String, Void, ClientSession> {

    private final ServerTopicSelectorParser topicSelectorParser;

    public SubscriptionService(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        ClientSession client,
        String selectorExpression,
        ServiceCallback<Void> callback) {

        // Create the selector
        //
        final InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(selectorExpression);
        }
        catch (IllegalArgumentException e) {
            // An expression the parser rejects with IllegalArgumentException is reported as
            // COMMUNICATION_FAILURE with the parser's message, and nothing is subscribed.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        // The empty response is sent from the completion callback, not when this call returns, so
        // the requester is answered only when the session runs that callback.
        client.subscribe(selector, () -> callback.respond(null));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
