/*
 * Builds one uncompressed topic message from value or delta bytes and lazily derives the
 * zlib-compressed and MQTT forms, caching each so that later requests for the same format return
 * the same message. Duplicate views share that cache and re-target every message they hand out to
 * another topic.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Message source that caches the messages generated in each format.
 *
 */
@MultiplexerOnly
public class TopicMessageSourceImpl implements TopicMessageSource {
    private final TopicMessage uncompressed;

    /**
     * Factory for topic message source from value information.
     */
    public static TopicMessageSource createValueMessageSource(MessageMultiplexerTopic topic, IBytes valueOrDelta) {
        // The value and delta factories differ only in the type byte handed to the constructor.
        return new TopicMessageSourceImpl((byte) 4, topic, valueOrDelta.toByteArrayInternal());
    }

    /**
     * Factory for topic message source from delta information.
     */
    public static TopicMessageSource createDeltaMessageSource(MessageMultiplexerTopic topic, IBytes valueOrDelta) {
        return new TopicMessageSourceImpl((byte) 5, topic, valueOrDelta.toByteArrayInternal());
    }

    /**
     * Null until the first request for that format; after that the cached message is returned
     * without calling format.apply again.
     */
    private TopicMessage compressed = null;
    private TopicMessage mqtt = null;

    protected TopicMessageSourceImpl(byte type, MessageMultiplexerTopic topic, byte[] valueOrDelta) {
        // The same array is passed for both byte arguments of TopicMessage.create.
        uncompressed = TopicMessage.create(type, topic, valueOrDelta, valueOrDelta);
    }

    @Override
    public final TopicMessageSource duplicate(MessageMultiplexerTopic newTopic) {
        return new Duplicate(newTopic);
    }

    /**
     * Return a message in the {@code format}, caching the result to avoid duplication of generated messages.
     */
    @Override
    public final TopicMessage messageFor(TopicMessageFormat format) {
        // The cache is keyed by format type alone, so a second format of the same type gets the
        // message built by the first; any other type gets the uncompressed message directly.
        switch (format.getType()) {
        case ZLIB_COMPRRESSED:
            if (compressed == null) {
                compressed = format.apply(uncompressed);
            }
            return compressed;

        case MQTT:
            if (mqtt == null) {
                mqtt = format.apply(uncompressed);
            }
            return mqtt;

        default:
            return uncompressed;
        }
    }

    @Override
    public final byte[] valueOrDelta() {
        return uncompressed.getValueOrDelta();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + uncompressed + ")";
    }

    /**
     * duplicate with a fixed topic rather than the original topic.
     */
    private final class Duplicate implements TopicMessageSource {
        private final MessageMultiplexerTopic topic;

        private Duplicate(MessageMultiplexerTopic topic) {
            this.topic = topic;
        }

        @Override
        public TopicMessageSource duplicate(MessageMultiplexerTopic newTopic) {
            // Wraps the enclosing source rather than this view, so duplicating a duplicate never
            // chains views.
            return new Duplicate(newTopic);
        }

        @Override
        public TopicMessage messageFor(TopicMessageFormat format) {
            // The enclosing cache supplies the message, and a new duplicate aimed at this view's
            // topic is made on each call.
            return TopicMessageSourceImpl.this.messageFor(format).duplicate(topic);
        }

        @Override
        public byte[] valueOrDelta() {
            return TopicMessageSourceImpl.this.valueOrDelta();
        }

        @Override
        public String toString() {
            return TopicMessageSourceImpl.this + " adapted for " + topic + ")";
        }
    }
}
