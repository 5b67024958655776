/*
 * Converts an UpdateStreamAddTopicResponse to and from a byte stream as a result byte, the stream
 * id, a retains-value flag and a conflates flag. The stream id is encoded by the injected
 * UpdateStreamIdSerialiser as four int32 values, and readUnchecked reads the four parts back in
 * the order write emits them.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link UpdateStreamAddTopicResponse}: the topic creation result, stream ID,
 * whether the topic retains its value and whether it conflates.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-add-topic-response", valueType = UpdateStreamAddTopicResponse.class)
public final class UpdateStreamAddTopicResponseSerialiser extends AbstractSerialiser<UpdateStreamAddTopicResponse> {

    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param updateStreamIdSerialiser the serialiser it delegates to
     */
    public UpdateStreamAddTopicResponseSerialiser(UpdateStreamIdSerialiser updateStreamIdSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamAddTopicResponse value) throws IOException {
        // The result is sent as its enum ordinal, so the declaration order of TopicCreationResult
        // is part of the wire format: the constant declared first goes out as byte 0 and
        // readUnchecked maps 0 back to it with values()[0].
        EncodedDataCodec.writeByte(out, (byte) value.getResult().ordinal());
        updateStreamIdSerialiser.write(out, value.getStreamId());
        EncodedDataCodec.writeBoolean(out, value.isRetainsValue());
        EncodedDataCodec.writeBoolean(out, value.isConflates());
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(InputStream in) throws IOException {
        final TopicCreationResult result = TopicCreationResult.values()[EncodedDataCodec.readByte(in)];
        final UpdateStreamId streamId = updateStreamIdSerialiser.read(in);
        final boolean retainsValue = EncodedDataCodec.readBoolean(in);
        // The second readBoolean is the conflates flag.
        return new UpdateStreamAddTopicResponse(result, streamId, retainsValue, EncodedDataCodec.readBoolean(in));
    }
}
