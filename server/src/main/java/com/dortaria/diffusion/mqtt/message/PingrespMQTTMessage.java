package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An MQTT PINGRESP packet.
 */
@Immutable
public final class PingrespMQTTMessage extends MQTTMessage {

    /**
     * The packet, which has no content.
     */
    public static final PingrespMQTTMessage INSTANCE = new PingrespMQTTMessage();

    private PingrespMQTTMessage() {
        super(MQTTPacketType.PINGRESP);
    }

    @Override
    protected int remainingLength() {
        return 0;
    }

    @Override
    protected void writeRemaining(ByteBuffer buffer) {
        // A PINGRESP has no variable header or payload.
    }
}
