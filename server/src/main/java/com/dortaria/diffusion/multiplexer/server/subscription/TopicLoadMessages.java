package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Consumer;

/**
 * The messages that bring a new subscriber of a topic up to date.
 */
@MultiplexerOnly
public interface TopicLoadMessages {

    /**
     * Which of the messages are wanted.
     */
    enum Scope {
        /** Only the message of the latest value. */
        LATEST_VALUE_MESSAGE,
        /** The messages a new subscriber is sent. */
        SUBSCRIPTION_MESSAGES,
        /** Every message held, as a replica needs. */
        ALL_MESSAGES
    }

    /**
     * No messages, for a topic with no value.
     */
    TopicLoadMessages NO_MESSAGES = (scope, consumer) -> { };

    /**
     * Passes the messages of a scope, in order.
     *
     * @param scope the scope
     * @param consumer the consumer
     */
    void forEach(Scope scope, Consumer<TopicMessageSource> consumer);

    /**
     * @param messages load messages
     * @param topic another topic
     * @return the messages addressed to the other topic
     */
    static TopicLoadMessages adaptForTopic(TopicLoadMessages messages, MessageMultiplexerTopic topic) {
        if (messages == NO_MESSAGES) {
            return NO_MESSAGES;
        }
        return (scope, consumer) -> messages.forEach(scope, source -> consumer.accept(source.duplicate(topic)));
    }
}
