package com.dortaria.diffusion.conversation;

/**
 * Thrown when a response names a conversation that is not open.
 */
public final class NoSuchConversationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cid the conversation
     */
    public NoSuchConversationException(ConversationId cid) {
        super("No such conversation: " + cid);
    }
}
