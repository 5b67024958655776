package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * The response, or the error, of one of the sessions a filtered message was sent to, returned
 * in the sender's conversation.
 */
@Immutable
public final class FilterResponse {

    private final ConversationId conversationId;
    private final InternalSessionId sessionId;
    private final MessagingResponse response;
    private final ErrorReason errorReason;

    /**
     * Constructor for a response.
     *
     * @param conversationId the sender's conversation
     * @param sessionId the session that responded
     * @param response the response
     */
    public FilterResponse(ConversationId conversationId, InternalSessionId sessionId, MessagingResponse response) {
        this(conversationId, sessionId, response, null);
    }

    /**
     * Constructor for an error.
     *
     * @param conversationId the sender's conversation
     * @param sessionId the session that failed to respond
     * @param errorReason the reason
     */
    public FilterResponse(ConversationId conversationId, InternalSessionId sessionId, ErrorReason errorReason) {
        this(conversationId, sessionId, null, errorReason);
    }

    private FilterResponse(
        ConversationId conversationId,
        InternalSessionId sessionId,
        MessagingResponse response,
        ErrorReason errorReason) {
        this.conversationId = conversationId;
        this.sessionId = sessionId;
        this.response = response;
        this.errorReason = errorReason;
    }

    /**
     * @return the sender's conversation
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the sender's conversation, the context the response belongs to
     */
    public ConversationId getContext() {
        return conversationId;
    }

    /**
     * @param context another conversation
     * @return a copy of this response in the other conversation
     */
    public FilterResponse withContext(ConversationId context) {
        return new FilterResponse(context, sessionId, response, errorReason);
    }

    /**
     * @return the session that responded
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the response, or null if there was an error
     */
    public MessagingResponse getResponse() {
        return response;
    }

    /**
     * @return the reason of the error, or null if there was a response
     */
    public ErrorReason getErrorReason() {
        return errorReason;
    }

    @Override
    public String toString() {
        return "FilterResponse[" + conversationId + ", " + getSessionId() + ", " + (response != null ? response : errorReason) + ']';
    }
}
