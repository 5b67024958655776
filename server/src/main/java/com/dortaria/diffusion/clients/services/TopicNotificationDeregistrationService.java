/*
 * Removes the topic notification listener that the session holds under the given conversation id,
 * then at once returns an already-completed null stage without checking whether a listener was
 * present.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * Service which removes the {@link ClientSession topic notification
 * listener} previously registered by the client.
 *
 */
public class TopicNotificationDeregistrationService implements Service<ConversationId, Void, ClientSession> {

    @Override
    public CompletionStage<Void> onRequest(final ClientSession session, final ConversationId cid) {
        // The conversation id is the only key used to find the listener.
        session.removeTopicNotificationListener(cid);

        return ConcurrencyUtilities.nullCompletedFuture();
    }

}
