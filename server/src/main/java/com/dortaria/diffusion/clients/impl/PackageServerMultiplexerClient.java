package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Methods available to package code on the ServerMultiplexerClient
 *
 */
/* package */ interface PackageServerMultiplexerClient extends MessageQueueMultiplexerClient {

    /**
     * Get the current configuration specifying queue sizes etc.
     *
     * @return The config
     */
    OutboundQueueConfiguration getConfiguration();

    /**
     * Set the configuration of queue sizes etc.
     *
     * @param config The new config
     */
    void reconfigure(final OutboundQueueConfiguration config);

    /**
     * Dynamically change the size of the primary queue.
     *
     * @param suggestedSize The suggested new queue size.
     */
    void extendQueue(final int suggestedSize);

    /**
     * Set the message channel to busy
     */
    void setMessageChannelBusy();

    /**
     * Set the message channel ready to send state
     */
    void setMessageChanelReadyToSend();

    /**
     * Remove a TopicNotificationListener.
     *
     * @param conversationId The conversation ID associated with the topic notification listener
     */
    void removeTopicNotificationListener(ConversationId conversationId);

    /**
     * Topic notification selections are keyed by the same conversation ID that
     * removeTopicNotificationListener takes.
     */
    void addTopicNotificationSelection(
        final ConversationId topicNotificationSet,
        final InternalTopicSelector subscription);

    void removeTopicNotificationSelection(
        final ConversationId topicNotificationSet,
        final InternalTopicSelector subscription);

    /**
     * Adds a selector within the given scope. MQTT sessions use the empty string as their scope.
     * The completion handler is supplied by the caller.
     */
    void addSelection(
        InternalTopicSelector selector,
        String scope,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        Runnable completionHandler);

    /**
     * Removes the selector from the given scope only. The same selector in other scopes is left in
     * place.
     */
    void removeSelection(
        InternalTopicSelector selector,
        String scope,
        Topics.UnsubscribeReason unsubscribeReason);

    /**
     * Removes the selector from every scope, unlike removeSelection.
     */
    void removeSelectionFromAllScopes(
        InternalTopicSelector selector,
        Topics.UnsubscribeReason reason);

    /**
     * Restores a whole set of scoped selections at once.
     */
    void recoverSelections(
        ScopedTopicSelections subscriptions);

    /**
     * Completes asynchronously with the client's selections grouped under String keys. Callers
     * must not assume the result is ready on return.
     */
    CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections();

    /**
     * Sends a message to the client.
     *
     * @param message the message object.
     */
    void sendMessage(Message message);

    /**
     * Sets the number of messages to recover on reconnection.
     *
     * @param messageCount the number of messages to recover.
     */
    void onReconnectedRecoverMessages(int messageCount);

    /**
     * Register a session and assign an identifier to the connection.
     *
     * @param metrics - session metrics
     */
    void register(SessionMetrics metrics);

    /**
     * Called to complete the connection of the multiplexer client
     *
     * @param connectionInfo - the message channel of the connection
     * @param messageData - any message data that was received with the connection request
     */
    void completeConnection(MessageChannel connectionInfo, ByteBuffer messageData);


    /**
     * The message passed is sent as the abort during unregistration. MQTT sessions pass their
     * DISCONNECT packet here.
     */
    void unregisterAndSendAbort(Message message);

    /**
     * Informs the client that a request has been received by the message channel, prior to processing.
     *
     * @param messageChannel The message channel to which the request was made
     * @param networkChannel the network channel
     * @param request the request that was received
     */
    void setLastPollRequest(
        HTTPMessageChannel messageChannel,
        NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest request);

    /**
     * Called by a MessageChannel when it has finished sending a message
     *
     * @param result - the result of the send
     * @param multiplexerIdentity - the multiplexer instance this message was sent by
     * @param messagesToRestore - the number of messages the client needs to restore on reconnect
     * @param ackedMessageCount - the number of messages that have been acknowledged
     */
    @MultiplexerOnly
    void messageSendComplete(
        MessageChannelListener.SendResult result,
        int multiplexerIdentity,
        int messagesToRestore,
        int ackedMessageCount);

    /**
     * Reevaluate a client's topic subscriptions after a change in access control
     *
     * @param principal The new principal to use.
     */
    void reevaluateSubscriptions(AuthenticatedPrincipal principal);

    /**
     * Set the client's session metrics.
     *
     * @param metrics the session metrics
     */
    void setSessionMetrics(final SessionMetrics metrics);

    /**
     * Alert the multiplexer that a topic has been moved or removed from the server.
     *
     * @param topic the topic that is being moved or removed
     * @param removeTombstone if false, the topic is moved and a remote tombstone needs to be created. If true, the
     *     topic is removed and the remote tombstone can be removed.
     */
    void setRemoteTopicRemovalState(Topic topic, boolean removeTombstone);

    /**
     * Gives access to the multiplexer that owns this client.
     */
    ServerMultiplexer getServerMultiplexer();

    @MultiplexerOnly
    int getIdentity();

}
