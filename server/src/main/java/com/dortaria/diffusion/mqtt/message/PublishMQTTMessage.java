package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.mqtt.MQTTCodec;
import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An MQTT PUBLISH packet sent at QoS 0, without the RETAIN or DUP flags.
 * <p>
 * The body is the encoded properties followed by the payload, as
 * {@link com.dortaria.diffusion.mqtt.MQTTTopicMessageFormat} produces it. The topic name is kept
 * apart so that a body can be addressed to more than one topic.
 */
@Immutable
public final class PublishMQTTMessage extends MQTTMessage {

    private final String theTopicName;
    private final int theTopicNameLength;
    private final byte[] theBody;

    /**
     * Constructor.
     *
     * @param topicName the topic name
     * @param body the encoded property length, properties and payload
     */
    public PublishMQTTMessage(String topicName, byte[] body) {
        super(MQTTPacketType.PUBLISH);
        theTopicName = topicName;
        theTopicNameLength = MQTTCodec.stringLength(topicName);
        theBody = body;
    }

    /**
     * @param message a topic message in the MQTT format
     * @return the PUBLISH packet that sends it, named by the message's topic path
     */
    public static PublishMQTTMessage fromTopicMessage(TopicMessage message) {
        return new PublishMQTTMessage(message.getTopic().getPath(), message.getContent());
    }

    /**
     * @return the topic name
     */
    public String getTopicName() {
        return theTopicName;
    }

    @Override
    protected int remainingLength() {
        // Topic name, no packet identifier at QoS 0, then properties and payload.
        return 2 + theTopicNameLength + theBody.length;
    }

    @Override
    protected void writeRemaining(ByteBuffer buffer) {
        MQTTCodec.writeString(buffer, theTopicNameLength, theTopicName);
        buffer.put(theBody);
    }

    @Override
    public String toString() {
        return "PUBLISH " + theTopicName + " " + theBody.length + " bytes";
    }
}
