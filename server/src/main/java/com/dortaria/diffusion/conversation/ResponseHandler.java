package com.dortaria.diffusion.conversation;

/**
 * Receives the responses of a conversation.
 */
public interface ResponseHandler {

    /**
     * Called for each response.
     *
     * @param cid the conversation
     * @param response the response
     * @return true if the conversation is over
     */
    boolean onResponse(ConversationId cid, Object response);

    /**
     * Called once if the conversation is dropped before it is over.
     *
     * @param cid the conversation
     * @param reason why, or null
     */
    void onDiscard(ConversationId cid, Throwable reason);
}
