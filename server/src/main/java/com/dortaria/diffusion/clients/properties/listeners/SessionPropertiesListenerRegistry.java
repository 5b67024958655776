package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 *
 * The local registry of listeners registered for session property events.
 *
 */
public interface SessionPropertiesListenerRegistry {

    /**
     * Register a listener for a session's properties.
     * @param id The session id.
     * @param cid The conversation id.
     * @param requiredProperties The properties to be sent.
     * @param sender to send events.
     * @return future that is completed when the registration is complete
     */
    CompletionStage<Void> register(
            InternalSessionId id,
            ConversationId cid,
            Set<String> requiredProperties,
            SessionEventSender sender);

    /**
     * De-register the listener for a session's properties if there is one.
     * @param client The client.
     */
    void deregister(InternalSessionId client);
}
