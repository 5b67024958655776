package com.dortaria.diffusion.conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * The open conversations of a session, each with the handler of its responses.
 */
@ThreadSafe
public final class ConversationSet {

    private static final Logger LOG = LoggerFactory.getLogger(ConversationSet.class);

    private final AtomicLong theNextId = new AtomicLong();
    private final Map<ConversationId, ResponseHandler> theConversations = new ConcurrentHashMap<>();

    /**
     * Opens a conversation.
     *
     * @param handler the handler of its responses
     * @return the conversation
     */
    public ConversationId newConversation(ResponseHandler handler) {
        final ConversationId cid = new ConversationId(theNextId.incrementAndGet());
        theConversations.put(cid, handler);
        return cid;
    }

    /**
     * Opens a conversation, then starts it. If the start throws, the conversation is discarded.
     *
     * @param starter sends the request of the conversation
     * @param handler the handler of its responses
     * @return the conversation
     */
    public ConversationId newConversation(Consumer<ConversationId> starter, ResponseHandler handler) {
        final ConversationId cid = newConversation(handler);
        try {
            starter.accept(cid);
        }
        catch (RuntimeException e) {
            discard(cid, e);
            throw e;
        }
        return cid;
    }

    /**
     * Passes a response to the conversation's handler, and closes the conversation if the handler
     * says it is over.
     *
     * @param cid the conversation
     * @param response the response
     * @throws NoSuchConversationException if the conversation is not open
     */
    public void respond(ConversationId cid, Object response) throws NoSuchConversationException {
        if (!respondIfPresent(cid, response)) {
            throw new NoSuchConversationException(cid);
        }
    }

    /**
     * Like {@link #respond} but ignores a conversation that is not open.
     *
     * @param cid the conversation
     * @param response the response
     * @return true if the conversation was open
     */
    public boolean respondIfPresent(ConversationId cid, Object response) {
        final ResponseHandler handler = theConversations.get(cid);
        if (handler == null) {
            LOG.debug("Response for closed conversation {}", cid);
            return false;
        }
        boolean over = true;
        try {
            over = handler.onResponse(cid, response);
        }
        finally {
            if (over) {
                theConversations.remove(cid, handler);
            }
        }
        return true;
    }

    /**
     * Closes a conversation before it is over, telling its handler.
     *
     * @param cid the conversation
     * @param reason why, or null
     */
    public void discard(ConversationId cid, Throwable reason) {
        final ResponseHandler handler = theConversations.remove(cid);
        if (handler != null) {
            handler.onDiscard(cid, reason);
        }
    }

    /**
     * Closes every open conversation, telling each handler, as when the session closes.
     *
     * @param reason why, or null
     */
    public void discardAll(Throwable reason) {
        theConversations.keySet().forEach(cid -> discard(cid, reason));
    }
}
