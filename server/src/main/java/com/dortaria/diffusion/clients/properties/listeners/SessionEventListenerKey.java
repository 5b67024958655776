package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Key type to identify {@link SessionEventDispatcher}s.
 * <P>
 * A client may provide more than one registration, so each registration is
 * identified by both its session and its conversation.
 *
 */
@Immutable
final class SessionEventListenerKey {

    private final InternalSessionId theSessionId;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param sessionId the session identifier
     * @param conversationId the conversation identifier
     */
    SessionEventListenerKey(InternalSessionId sessionId, ConversationId conversationId) {
        this.theSessionId = sessionId;
        this.theConversationId = conversationId;
    }

    /**
     * Get the {@link InternalSessionId}.
     *
     * @return the session identifier
     */
    InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * Get the {@link ConversationId}.
     *
     * @return the conversation identifier
     */
    ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessionId, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SessionEventListenerKey)) {
            return false;
        }

        SessionEventListenerKey other = (SessionEventListenerKey) obj;
        // Both fields are compared with equals, so a key with a null field throws here although
        // hashCode accepts nulls.
        return this.theSessionId.equals(other.theSessionId)
            && this.theConversationId.equals(other.theConversationId);
    }

    @Override
    public String toString() {
        return "Session Id=" + theSessionId + ", Conversation Id=" + theConversationId;
    }
}
