package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTPubAckReason;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An MQTT PUBACK packet with a reason code and no properties.
 */
@Immutable
public final class PubackMQTTMessage extends MQTTMessage {

    private final short thePacketIdentifier;
    private final MQTTPubAckReason theReason;

    /**
     * Constructor.
     *
     * @param packetIdentifier the identifier of the PUBLISH acknowledged
     * @param reason the outcome
     */
    public PubackMQTTMessage(short packetIdentifier, MQTTPubAckReason reason) {
        super(MQTTPacketType.PUBACK);
        thePacketIdentifier = packetIdentifier;
        theReason = reason;
    }

    @Override
    protected int remainingLength() {
        return 4;
    }

    @Override
    protected void writeRemaining(ByteBuffer buffer) {
        buffer.putShort(thePacketIdentifier).put(theReason.toByte()).put((byte) 0);
    }

    @Override
    public String toString() {
        return "PUBACK " + (thePacketIdentifier & 0xFFFF) + " " + theReason;
    }
}
