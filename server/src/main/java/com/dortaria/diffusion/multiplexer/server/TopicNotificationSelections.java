package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * The topic notification selections of the sessions of a multiplexer, by session and conversation.
 */
@MultiplexerOnly
public interface TopicNotificationSelections {

    /**
     * Adds a selector.
     *
     * @param client the session
     * @param cid the conversation of the listener
     * @param selector the selector
     */
    void add(SubscriberMultiplexerState client, ConversationId cid, InternalTopicSelector selector);

    /**
     * Removes a selector.
     *
     * @param client the session
     * @param cid the conversation of the listener
     * @param selector the selector
     */
    void remove(SubscriberMultiplexerState client, ConversationId cid, InternalTopicSelector selector);

    /**
     * Removes every selector of a listener.
     *
     * @param client the session
     * @param cid the conversation of the listener
     */
    void removeAllSelections(SubscriberMultiplexerState client, ConversationId cid);

    /**
     * Removes every selector of a session.
     *
     * @param subscriber the identity of the session
     */
    void removeSubscriber(int subscriber);

    /**
     * @param client the session
     * @param cid the conversation of the listener
     * @param topicPath a path
     * @param selectionCache a cache of selections
     * @return true if the listener selects the path
     */
    boolean selectsPath(
        SubscriberMultiplexerState client,
        ConversationId cid,
        String topicPath,
        SelectionCache selectionCache);

    /**
     * Passes each selection, with its session and conversation, to a reader.
     *
     * @param reader the reader
     */
    void walkSelections(MultiplexerTopicNotificationSelections.TopicNotificationSelectionReader reader);

    /**
     * @return true if any session has a selection
     */
    boolean hasSelections();
}
