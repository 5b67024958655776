package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * Callbacks from a server multiplexer client.
 */
interface ServerMultiplexerClientCallbacks extends MessageQueueMultiplexerClientCallbacks {

    /**
     * A selection has been made.
     *
     * @param selector as received.
     * @param type of selection.
     */
    void onSelection(InternalTopicSelector selector, TopicSelectionType type);

    /**
     * Supplies the server-side parser for selector expressions.
     */
    ServerTopicSelectorParser getSelectorParser();

    long getServerInstance();
}
