package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTUnsubscribeReason;

import java.nio.ByteBuffer;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An MQTT UNSUBACK packet: a reason code for each topic filter of the UNSUBSCRIBE, and no properties.
 */
@Immutable
public final class UnsubackMQTTMessage extends MQTTMessage {

    private final short thePacketIdentifier;
    private final List<MQTTUnsubscribeReason> theReasons;

    /**
     * Constructor.
     *
     * @param packetIdentifier the identifier of the UNSUBSCRIBE acknowledged
     * @param reasons the outcome for each topic filter, in order
     */
    public UnsubackMQTTMessage(short packetIdentifier, List<MQTTUnsubscribeReason> reasons) {
        super(MQTTPacketType.UNSUBACK);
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
        return "UNSUBACK " + (thePacketIdentifier & 0xFFFF) + " " + theReasons;
    }
}
