package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * Callbacks from a server multiplexer client.
 */
interface ServerMultiplexerClientCallbacks extends MessageQueueMultiplexerClientCallbacks {

    /**
     * A selection has been made.
     *
     * @param scope the scope of the selection.
     * @param selector as received.
     * @param type of selection.
     */
    void onSelection(String scope, InternalTopicSelector selector, TopicSelection.Type type);

    /**
     * A selector has been removed from every scope.
     *
     * @param selector the selector.
     */
    void onRemoveSelectionFromAllScopes(InternalTopicSelector selector);

    /**
     * Supplies the server-side parser for selector expressions.
     */
    ServerTopicSelectorParser getSelectorParser();

    long getServerInstance();
}
