/*
 * Lists what the server multiplexer asks of one subscribing session: subscribe and unsubscribe
 * events, topic notification and descendant events, selection checks, and delivering or conflating
 * topic messages. Each event and message method receives the calling ServerMultiplexerState as an
 * argument.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;

import java.util.function.Supplier;

/**
 * Subscriber state.
 *
 */
@MultiplexerOnly
public interface SubscriberMultiplexerState extends MessageQueueMultiplexerState {
    InternalClient getInternalClient();

    /**
     * Because MultiplexerTopic implements MessageMultiplexerTopic, a multiplexer topic can be
     * passed here together with its specification and current load messages.
     */
    void onSubscribe(
        ServerMultiplexerState multiplexerState,
        MessageMultiplexerTopic multiplexerTopic,
        InternalTopicSpecification<?> topicSpecification,
        TopicLoadMessages loadCallbacks);

    void onUnsubscribe(
        ServerMultiplexerState multiplexer,
        MessageMultiplexerTopic multiplexerTopic,
        Topics.UnsubscribeReason reason);

    void onTopicNotificationEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType notificationType);

    void onTopicDescendantEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType notificationType);

    /**
     * The caller supplies the SelectionCache, so one cache can serve several sessions checked
     * against the same key.
     */
    boolean selects(String key, SelectionCache selectionsCache);

    boolean isRemoteServerClient();

    ScopedTopicSelections getScopedTopicSelections();

    boolean sendTopicMessage(
        ServerMultiplexerState multiplexer,
        TopicMessageSource source);

    /**
     * The old message is given as a Supplier, so it is produced only if the implementation calls
     * get().
     */
    boolean conflateMessage(
        ServerMultiplexerState multiplexer,
        TopicMessageSource newMessage,
        Supplier<TopicMessageSource> oldMessage);
}
