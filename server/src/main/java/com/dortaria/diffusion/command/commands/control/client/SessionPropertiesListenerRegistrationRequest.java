package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to register a listener for the properties of sessions, or, with no properties named, to deregister it.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest {

    private final ConversationId conversationId;
    private final Set<String> requestedProperties;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id
     * @param requestedProperties the requested properties
     */
    public SessionPropertiesListenerRegistrationRequest(ConversationId conversationId, Set<String> requestedProperties) {
        this.conversationId = conversationId;
        this.requestedProperties = requestedProperties;
    }

    /**
     * @return the conversation id
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the requested properties
     */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }

    @Override
    public String toString() {
        return "SessionPropertiesListenerRegistrationRequest[" + "conversationId=" + conversationId + ", " + "requestedProperties=" + requestedProperties + ']';
    }
}
