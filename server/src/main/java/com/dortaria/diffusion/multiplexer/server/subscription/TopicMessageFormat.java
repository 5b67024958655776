package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;

/**
 * A form in which topic messages are sent, such as compressed, for the sessions that accept it.
 */
public interface TopicMessageFormat {

    /**
     * The kinds of format.
     */
    enum Type {
        /** Sent as published. */
        UNCOMPRESSED,
        /** Compressed with zlib where that makes them smaller. */
        ZLIB_COMPRRESSED,
        /** Framed for MQTT. */
        MQTT
    }

    /**
     * The format that sends messages as published.
     */
    TopicMessageFormat UNCOMPRESSED_FORMAT = new TopicMessageFormat() {
        @Override
        public Type getType() {
            return Type.UNCOMPRESSED;
        }

        @Override
        public TopicMessage apply(TopicMessage message) {
            return message;
        }

        @Override
        public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
            final byte[] bytes = delta.toByteArrayInternal();
            return TopicMessage.create(DELTA_MESSAGE_TYPE, topic, bytes, bytes);
        }
    };

    /** The message type of a delta. */
    byte DELTA_MESSAGE_TYPE = 5;

    /**
     * @return the kind of format
     */
    Type getType();

    /**
     * @param message a message as published
     * @return the message in this format
     */
    TopicMessage apply(TopicMessage message);

    /**
     * @param topic the topic
     * @param delta a delta
     * @return a delta message in this format
     */
    TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta);
}
