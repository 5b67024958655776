package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTSubscribeReason;

import java.nio.ByteBuffer;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An MQTT SUBACK packet: a reason code for each topic filter of the SUBSCRIBE, and no properties.
 */
@Immutable
public final class SubackMQTTMessage extends MQTTMessage {

    private final short thePacketIdentifier;
    private final List<MQTTSubscribeReason> theReasons;

    /**
     * Constructor.
     *
     * @param packetIdentifier the identifier of the SUBSCRIBE acknowledged
     * @param reasons the outcome for each topic filter, in order
     */
    public SubackMQTTMessage(short packetIdentifier, List<MQTTSubscribeReason> reasons) {
        super(MQTTPacketType.SUBACK);
        thePacketIdentifier = packetIdentifier;
        theReasons = List.copyOf(reasons);
    }

    @Override
    protected int remainingLength() {
        return 3 + theReasons.size();
    }

    @Override
    protected void writeRemaining(ByteBuffer buffer) {
        buffer.putShort(thePacketIdentifier).put((byte) 0);
        theReasons.forEach(r -> buffer.put(r.toByte()));
    }

    @Override
    public String toString() {
        return "SUBACK " + (thePacketIdentifier & 0xFFFF) + " " + theReasons;
    }
}
