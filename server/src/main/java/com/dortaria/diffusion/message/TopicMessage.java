package com.dortaria.diffusion.message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A value or delta of a topic sent to a subscriber. The body is the topic id followed by the
 * content, which may be an encoded form of the value or delta.
 */
@Immutable
public final class TopicMessage implements Message {

    private static final int HEADER_SIZE = 4;

    private final byte type;
    private final MessageMultiplexerTopic topic;
    private final byte[] valueOrDelta;
    private final byte[] content;

    private TopicMessage(byte type, MessageMultiplexerTopic topic, byte[] valueOrDelta, byte[] content) {
        this.type = type;
        this.topic = topic;
        this.valueOrDelta = valueOrDelta;
        this.content = content;
    }

    /**
     * Factory.
     *
     * @param type the message type byte
     * @param topic the topic
     * @param valueOrDelta the value or delta, unencoded
     * @param content the value or delta as sent
     * @return the message
     */
    public static TopicMessage create(
        byte type,
        MessageMultiplexerTopic topic,
        byte[] valueOrDelta,
        byte[] content) {
        return new TopicMessage(type, topic, valueOrDelta, content);
    }

    /**
     * @param newTopic another topic
     * @return the same content addressed to another topic
     */
    public TopicMessage duplicate(MessageMultiplexerTopic newTopic) {
        return new TopicMessage(type, newTopic, valueOrDelta, content);
    }

    /**
     * @return the topic
     */
    public MessageMultiplexerTopic getTopic() {
        return topic;
    }

    /**
     * @return the value or delta, unencoded
     */
    public byte[] getValueOrDelta() {
        return valueOrDelta;
    }

    /**
     * @return the value or delta as sent
     */
    public byte[] getContent() {
        return content;
    }

    @Override
    public byte getMessageType() {
        return type;
    }

    @Override
    public MessagePriority getPriority() {
        return MessagePriority.toMessagePriority(topic.getTopicSpecification().getTopicPriority());
    }

    @Override
    public int bodySize() {
        return HEADER_SIZE + content.length;
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(topic.getTopicId());
        data.write(content);
        data.flush();
    }

    @Override
    public String toString() {
        return "TopicMessage[type=" + type + " " + topic.getPath() + " " + content.length + " bytes]";
    }
}
