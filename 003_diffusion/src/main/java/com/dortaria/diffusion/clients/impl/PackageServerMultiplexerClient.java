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
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;

/**
 * Package visible part of the multiplexer client.
 */
interface PackageServerMultiplexerClient extends MessageQueueMultiplexerClient {

    /**
     * @return the {@link OutboundQueueConfiguration} of the queue
     */
    OutboundQueueConfiguration getConfiguration();

    /**
     * @param limits new {@link OutboundQueueConfiguration} to apply
     */
    void reconfigure(OutboundQueueConfiguration limits);

    /**
     * @param increaseSize the increase in queue size.
     */
    void extendQueue(int increaseSize);

    /**
     * Paired with setMessageChanelReadyToSend. Neither takes an argument, so the busy state is
     * held per client rather than per message.
     */
    void setMessageChannelBusy();

    void setMessageChanelReadyToSend();

    /**
     * Remove a topic notification listener.
     *
     * @param topicId the conversation-id of the listener
     */
    void removeTopicNotificationListener(ConversationId topicId);

    /**
     * Add a topic notification selection.
     *
     * @param topicId the conversation-id for the selection
     * @param topicSelector a topic selector that determines which topics should
     * be reported to the client.
     */
    void addTopicNotificationSelection(
        ConversationId topicId,
        InternalTopicSelector topicSelector);

    /**
     * Remove a topic notification selection.
     *
     * @param topicId the conversation-id for the selection
     * @param topicSelector the topic selector to remove
     */
    void removeTopicNotificationSelection(
        ConversationId topicId,
        InternalTopicSelector topicSelector);

    /**
     * Start selecting topic values
     *
     * @param topicSelector the selection to make
     * @param missingTopicNotifierFactory a factory for a notifier for the selection.
     * @param commitCallback to inform of successful commit.
     */
    void addSelection(
        InternalTopicSelector topicSelector,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        Runnable commitCallback);

    /**
     * Stop selecting topic values
     *
     * @param topicSelector the selection to change
     * @param unsubscribeReason the reason for the unsubscription
     */
    void removeSelection(InternalTopicSelector topicSelector, Topics.UnsubscribeReason unsubscribeReason);

    /**
     * Recover selections post reconnection.
     *
     * @param selections topic selections to recover.
     */
    void recoverSelections(TopicSelections selections);

    /**
     * Sends a message to the client.
     *
     * @param message message to send
     */
    void sendMessage(Message message);

    /**
     * Recover messages after reconnection.
     *
     * @param count number of messages to recover.
     */
    void onReconnectedRecoverMessages(int count);

    /**
     * Takes the same SessionMetrics type as setSessionMetrics below.
     */
    void register(SessionMetrics sessionMetrics);

    /**
     * The channel properties are passed as a raw ByteBuffer along with the channel that completes
     * the connection.
     */
    void completeConnection(MessageChannel messageChannel, ByteBuffer messageChannelProperties);

    /**
     * The caller supplies the abort message, so each session type can choose the final message it
     * sends.
     */
    void unregisterAndSendAbort(Message abort);

    /**
     * Set the last poll request.
     *
     * @param httpMessageChannel HTTP message channel
     * @param networkChannel network channel
     * @param request HTTP request
     */
    void setLastPollRequest(
        HTTPMessageChannel httpMessageChannel,
        NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest request);

    /**
     * Message send complete.
     *
     * @param sendResult result of send
     * @param messageCount number of messages sent
     * @param byteCount number of bytes sent
     * @param bytesWritten bytes written
     */
    @MultiplexerOnly
    void messageSendComplete(MessageChannelListener.SendResult sendResult, int messageCount, int byteCount,
        int bytesWritten);

    /**
     * Re-evaluate subscriptions for a new principal.
     *
     * @param newPrincipal a new principal.
     */
    void reevaluateSubscriptions(AuthenticatedPrincipal newPrincipal);

    /**
     * Sets Session Metrics.
     *
     * @param metrics metrics for the session
     */
    void setSessionMetrics(SessionMetrics metrics);

    /**
     * The state is kept per topic, and passing false clears a removal state that was set earlier.
     */
    void setRemoteTopicRemovalState(Topic topic, boolean removalState);

    /**
     * @return the server multiplexer
     */
    ServerMultiplexer getServerMultiplexer();

    /**
     * @return the identity of the multiplexer client.
     */
    int getIdentity();
}
