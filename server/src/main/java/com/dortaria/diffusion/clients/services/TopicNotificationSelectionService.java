/*
 * Adds a selector to the topic notification selections that a session keeps for a conversation.
 * The selector expression is parsed first, and a parser IllegalArgumentException is returned as a
 * failed stage with the session left unchanged. On success the selection is recorded synchronously
 * and an already-completed null stage is returned, so the caller does not wait on any later
 * notification work.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The service used by the client session to route the {@link TopicNotificationSelection}
 * message.
 *
 */
public class TopicNotificationSelectionService
        implements Service<TopicNotificationSelection, Void, ClientSession> {

    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Construct with the given parser.
     */
    public TopicNotificationSelectionService(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public CompletionStage<Void> onRequest(ClientSession session, TopicNotificationSelection command) {
        final InternalTopicSelector selector;
        try {
            // A parse failure ends the request here, before the session is touched.
            selector = topicSelectorParser.parse(command.getSelectorExpression());
        }
        catch (IllegalArgumentException iae) {
            return CompletableFuture.failedStage(iae);
        }

        // This uses the same conversation id and selector pairing that
        // TopicNotificationDeselectionService uses to remove a selection.
        session.addTopicNotificationSelection(command.getConversationId(), selector);

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
