package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Consumer;

/**
 * The load messages of a topic that holds one value: the value is the message of every scope.
 */
@MultiplexerOnly
public final class TopicLoadMessage implements TopicLoadMessages {

    private final TopicMessageSource source;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param value the value
     */
    public TopicLoadMessage(MessageMultiplexerTopic topic, IBytes value) {
        source = TopicMessageSourceImpl.createValueMessageSource(topic, value);
    }

    /**
     * @return the message source of the value
     */
    public TopicMessageSource getSource() {
        return source;
    }

    @Override
    public void forEach(Scope scope, Consumer<TopicMessageSource> consumer) {
        consumer.accept(source);
    }
}
