/*
 * Encodes a forwarded MQTT publish as the topic name, one payload format byte and the payload
 * array, and decodes them in the same order into a new request.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises an {@link MQTTPublishRequest}: the topic name, the payload format byte and the
 * payload.
 */
@Immutable
public final class MQTTPublishRequestSerialiser extends AbstractSerialiser<MQTTPublishRequest> {

    @Override
    public void write(OutputStream out, MQTTPublishRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicName());
        // The format travels as the raw byte the request holds, and it is not checked against
        // known formats here or on reading.
        EncodedDataCodec.writeByte(out, value.getPayloadFormat());
        EncodedDataCodec.writeByteArray(out, value.getPayload());
    }

    @Override
    protected MQTTPublishRequest readUnchecked(InputStream in) throws IOException {
        final String topicName = EncodedDataCodec.readString(in);
        final byte payloadFormat = EncodedDataCodec.readByte(in);
        return new MQTTPublishRequest(topicName, payloadFormat, EncodedDataCodec.readByteArray(in));
    }
}
