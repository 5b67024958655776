package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.mqtt.MQTTCodec;
import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A message sent to an MQTT client: a whole MQTT control packet.
 */
public abstract class MQTTMessage implements Message {

    private final MQTTPacketType theType;

    /**
     * Constructor.
     *
     * @param type the packet type
     */
    protected MQTTMessage(MQTTPacketType type) {
        theType = type;
    }

    /**
     * @return the size of the variable header and payload
     */
    protected abstract int remainingLength();

    /**
     * Writes the variable header and payload.
     *
     * @param buffer the buffer
     */
    protected abstract void writeRemaining(ByteBuffer buffer);

    /**
     * @return the size of the packet
     */
    public final int mqttSize() {
        final int remaining = remainingLength();
        return 1 + MQTTCodec.variableByteIntegerLength(remaining) + remaining;
    }

    /**
     * Writes the packet.
     *
     * @param buffer the buffer, with room for {@link #mqttSize()} bytes
     */
    public final void mqttWrite(ByteBuffer buffer) {
        buffer.put(theType.toByte());
        MQTTCodec.writeVariableByteInteger(buffer, remainingLength());
        writeRemaining(buffer);
    }

    @Override
    public final byte getMessageType() {
        return theType.toByte();
    }

    @Override
    public final int bodySize() {
        return mqttSize();
    }

    @Override
    public final void writeBody(OutputStream out) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(mqttSize());
        mqttWrite(buffer);
        out.write(buffer.array(), 0, buffer.position());
    }

    @Override
    public String toString() {
        return theType.toString();
    }
}
