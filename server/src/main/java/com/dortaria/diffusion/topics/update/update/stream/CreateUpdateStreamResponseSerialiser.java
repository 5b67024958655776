/*
 * Converts a CreateUpdateStreamResponse to and from a byte stream as the stream id, then whether
 * the topic retains its value, then whether it conflates. The id is encoded by the injected
 * UpdateStreamIdSerialiser as four int32 values, and the two flags follow as booleans in a fixed
 * order.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CreateUpdateStreamResponse}: stream ID, whether the topic retains
 * its value and whether it conflates.
 */
@Immutable
@CommandSerialiser(spec = "create-update-stream-response", valueType = CreateUpdateStreamResponse.class)
public final class CreateUpdateStreamResponseSerialiser extends AbstractSerialiser<CreateUpdateStreamResponse> {

    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param updateStreamIdSerialiser the serialiser it delegates to
     */
    public CreateUpdateStreamResponseSerialiser(UpdateStreamIdSerialiser updateStreamIdSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamResponse value) throws IOException {
        updateStreamIdSerialiser.write(out, value.getStreamId());
        // The two flags are untagged, so their order here must match the order readUnchecked reads
        // them.
        EncodedDataCodec.writeBoolean(out, value.isRetainsValue());
        EncodedDataCodec.writeBoolean(out, value.isConflates());
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        final UpdateStreamId streamId = updateStreamIdSerialiser.read(in);
        final boolean retainsValue = EncodedDataCodec.readBoolean(in);
        // The retains-value flag was read into a local first, so this second readBoolean is the
        // conflates flag.
        return new CreateUpdateStreamResponse(streamId, retainsValue, EncodedDataCodec.readBoolean(in));
    }
}
