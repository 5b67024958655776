package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.datatype.primitive.impl.CborCodec;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * The format of topic messages for MQTT sessions.
 * <p>
 * The message type of a formatted message is the PUBLISH packet type and its content is the
 * PUBLISH properties and payload; the topic name is added when the packet is written, from the
 * topic of the message (see {@link com.dortaria.diffusion.mqtt.message.PublishMQTTMessage}), so a
 * formatted message may be duplicated for another topic.
 * <p>
 * MQTT has no deltas, so a delta is sent as the topic's latest value. The payload is the value
 * converted as the inbound PUBLISH handling expects it back:
 * <ul>
 * <li>JSON: the JSON text, payload format UTF-8, content type {@code application/json};
 * <li>STRING, INT64 and DOUBLE: the value as UTF-8 text, payload format UTF-8;
 * <li>other types: the value bytes as held, payload format unspecified.
 * </ul>
 */
public final class MQTTTopicMessageFormat implements TopicMessageFormat {

    private static final Logger LOG = I18nLogger.getLogger(MQTTTopicMessageFormat.class);

    private static final byte VALUE_MESSAGE_TYPE = 4;
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final byte[] NO_BYTES = new byte[0];

    @Override
    public Type getType() {
        return Type.MQTT;
    }

    @Override
    public TopicMessage apply(TopicMessage message) {
        final MessageMultiplexerTopic topic = message.getTopic();
        final byte[] value = message.getMessageType() == VALUE_MESSAGE_TYPE ?
            message.getValueOrDelta() :
            latestValue(topic);
        return TopicMessage.create(MQTTPacketType.PUBLISH.toByte(), topic, value, encodeBody(topic, value));
    }

    @Override
    public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
        // MQTT clients cannot apply deltas: the latest value is sent instead.
        final byte[] value = latestValue(topic);
        return TopicMessage.create(MQTTPacketType.PUBLISH.toByte(), topic, value, encodeBody(topic, value));
    }

    private static byte[] latestValue(MessageMultiplexerTopic topic) {
        final TopicMessageSource latest = topic.getLoadMessages() == null ?
            null :
            topic.getLoadMessages().latestValue();
        if (latest == null) {
            LOG.debug("No latest value for {} to send to MQTT in place of a delta", topic.getPath());
            return NO_BYTES;
        }
        return latest.valueOrDelta();
    }

    /**
     * Encodes the properties and payload of a PUBLISH packet for a value.
     *
     * @param topic the topic
     * @param value the value bytes, as held by the topic
     * @return the property length, properties and payload
     */
    static byte[] encodeBody(MessageMultiplexerTopic topic, byte[] value) {
        final TopicType type = topic.getTopicSpecification().getType();
        return encodeBody(type, value);
    }

    /**
     * Encodes the properties and payload of a PUBLISH packet for a value of a topic type.
     *
     * @param type the topic type
     * @param value the value bytes, as held by a topic of the type
     * @return the property length, properties and payload
     */
    public static byte[] encodeBody(TopicType type, byte[] value) {
        byte[] payload = value;
        MQTTPayloadFormat format = MQTTPayloadFormat.UNSPECIFIED;
        try {
            switch (type) {
            case JSON:
                if (value.length > 0) {
                    payload = new JSONImpl(value, 0, value.length).toJsonString()
                        .getBytes(StandardCharsets.UTF_8);
                    format = MQTTPayloadFormat.JSON;
                }
                break;
            case STRING:
            case INT64:
            case DOUBLE:
                if (value.length > 0) {
                    final Object scalar = CborCodec.decodeScalar(ArrayIBytes.toArrayIBytes(value));
                    payload = scalar == null ? NO_BYTES : scalar.toString().getBytes(StandardCharsets.UTF_8);
                    format = MQTTPayloadFormat.UTF8;
                }
                break;
            default:
                break;
            }
        }
        catch (InvalidDataException e) {
            LOG.debug("Sending {} value to MQTT unconverted: {}", type, e.getMessage());
            payload = value;
            format = MQTTPayloadFormat.UNSPECIFIED;
        }
        return body(format, payload);
    }

    private static byte[] body(MQTTPayloadFormat format, byte[] payload) {
        final byte[] contentType = format == MQTTPayloadFormat.JSON ?
            JSON_CONTENT_TYPE.getBytes(StandardCharsets.UTF_8) :
            null;
        int propertiesLength = 0;
        if (format != MQTTPayloadFormat.UNSPECIFIED) {
            // Payload format indicator: identifier and one byte.
            propertiesLength += 2;
        }
        if (contentType != null) {
            // Content type: identifier, two byte length and the string.
            propertiesLength += 3 + contentType.length;
        }
        final ByteBuffer out = ByteBuffer.allocate(
            MQTTCodec.variableByteIntegerLength(propertiesLength) + propertiesLength + payload.length);
        MQTTCodec.writeVariableByteInteger(out, propertiesLength);
        if (format != MQTTPayloadFormat.UNSPECIFIED) {
            out.put(Property.PAYLOAD_FORMAT_INDICATOR.toByte()).put((byte) 1);
        }
        if (contentType != null) {
            out.put(Property.CONTENT_TYPE.toByte()).putShort((short) contentType.length).put(contentType);
        }
        out.put(payload);
        return out.array();
    }
}
