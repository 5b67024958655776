/*
 * Builds an MQTT DISCONNECT packet whose remaining part is two bytes, the reason code and a zero
 * property length, which mqttWrite prefixes with the type byte and the encoded length.
 */
package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An MQTT DISCONNECT packet with a reason code and no properties.
 */
@Immutable
public final class DisconnectMQTTMessage extends MQTTMessage {

    private final DisconnectReason theReason;

    /**
     * Constructor.
     *
     * @param reason the reason
     */
    public DisconnectMQTTMessage(DisconnectReason reason) {
        super(MQTTPacketType.DISCONNECT);
        theReason = reason;
    }

    @Override
    protected int remainingLength() {
        // Must equal the bytes writeRemaining puts, since mqttWrite writes this length before
        // them.
        return 2;
    }

    @Override
    protected void writeRemaining(ByteBuffer buffer) {
        buffer.put(theReason.toByte()).put((byte) 0);
    }

    @Override
    public String toString() {
        return "DISCONNECT " + theReason;
    }
}
