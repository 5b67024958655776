package com.dortaria.diffusion.topic.mqtt;

import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An MQTT publish forwarded to the owner of the topic's partition.
 */
@Immutable
public final class MQTTPublishRequest {

    private final String theTopicName;
    private final byte thePayloadFormat;
    private final byte[] thePayload;

    /**
     * Constructor.
     *
     * @param topicName the topic path
     * @param payloadFormat the payload format, as {@link com.dortaria.diffusion.mqtt.MQTTPayloadFormat#toByte()}
     * @param payload the payload, which must not be changed afterwards
     */
    public MQTTPublishRequest(String topicName, byte payloadFormat, byte[] payload) {
        theTopicName = topicName;
        thePayloadFormat = payloadFormat;
        thePayload = payload;
    }

    /**
     * @return the topic path
     */
    public String getTopicName() {
        return theTopicName;
    }

    /**
     * @return the payload format
     */
    public byte getPayloadFormat() {
        return thePayloadFormat;
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return thePayload;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MQTTPublishRequest)) {
            return false;
        }
        final MQTTPublishRequest other = (MQTTPublishRequest) obj;
        return theTopicName.equals(other.theTopicName) &&
            thePayloadFormat == other.thePayloadFormat &&
            Arrays.equals(thePayload, other.thePayload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicName, thePayloadFormat) * 31 + Arrays.hashCode(thePayload);
    }

    @Override
    public String toString() {
        return "MQTTPublishRequest[" + theTopicName + ", format " + thePayloadFormat + ", " +
            thePayload.length + " bytes]";
    }
}
