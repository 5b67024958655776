package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Consumer;

/**
 * The single value message of a topic, which is also the topic's only load message.
 */
@MultiplexerOnly
public final class TopicLoadMessage extends TopicMessageSourceImpl implements TopicLoadMessages {

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param value the topic's value
     */
    public TopicLoadMessage(MessageMultiplexerTopic topic, IBytes value) {
        super((byte) 4, topic, value.toByteArrayInternal());
    }

    @Override
    public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
        consumer.accept(this);
    }

    @Override
    public TopicMessageSource latestValue() {
        return this;
    }
}
