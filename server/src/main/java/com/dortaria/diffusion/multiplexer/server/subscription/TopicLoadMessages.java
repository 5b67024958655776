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
        /** The messages a new subscriber receives. */
        SUBSCRIPTION_MESSAGES,
        /** Every message held, such as for a remote server. */
        ALL_MESSAGES
    }

    /**
     * No messages: the topic has no value.
     */
    TopicLoadMessages NO_MESSAGES = new TopicLoadMessages() {
        @Override
        public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
            // There are no messages.
        }

        @Override
        public TopicMessageSource latestValue() {
            return null;
        }
    };

    /**
     * Passes the messages of a scope to a consumer, oldest first.
     *
     * @param scope which messages
     * @param consumer receives the messages
     */
    void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer);

    /**
     * @return the message of the latest value, or null if there is none
     */
    TopicMessageSource latestValue();

    /**
     * @param messages load messages of a topic
     * @param topic another topic to address them to
     * @return the messages, addressed to the other topic
     */
    static TopicLoadMessages adaptForTopic(TopicLoadMessages messages, MessageMultiplexerTopic topic) {
        if (messages == NO_MESSAGES) {
            return NO_MESSAGES;
        }
        return new TopicLoadMessages() {
            @Override
            public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
                messages.forEach(scope, source -> consumer.accept(source.duplicate(topic)));
            }

            @Override
            public TopicMessageSource latestValue() {
                final TopicMessageSource latest = messages.latestValue();
                return latest == null ? null : latest.duplicate(topic);
            }
        };
    }
}
