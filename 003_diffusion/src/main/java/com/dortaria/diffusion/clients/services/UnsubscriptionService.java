/*
 * Lets a session remove its own subscriptions for the topics matched by a selector expression. The
 * expression is parsed first, and a parse failure is reported through the callback. Otherwise the
 * session is unsubscribed with reason REQUESTED, and an empty response is sent as soon as that
 * call returns.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * A service for user sessions to unsubscribe themselves from topics
 *
 */
@Immutable
public class UnsubscriptionService
    implements CommandService<String, Void, ClientSession> {

    private final ServerTopicSelectorParser topicSelectorParser;

    public UnsubscriptionService(ServerTopicSelectorParser topicSelectorParser) {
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
            // Rejected expressions fail as COMMUNICATION_FAILURE with the parser's message and
            // leave subscriptions untouched.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        client.unsubscribe(selector, Topics.UnsubscribeReason.REQUESTED);

        // Unlike subscribing, there is no completion callback here: the response is sent straight
        // after unsubscribe returns.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
