/*
 * Converts an UpdateStreamRequest to and from a byte stream as the stream id followed by the
 * update bytes. The id comes first, written by the injected UpdateStreamIdSerialiser as four int32
 * values, so it sits at the very start of each encoded request.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link UpdateStreamRequest}: stream ID and update.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-request", valueType = UpdateStreamRequest.class)
public final class UpdateStreamRequestSerialiser extends AbstractSerialiser<UpdateStreamRequest> {

    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Constructor.
     *
     * @param updateStreamIdSerialiser the serialiser it delegates to
     */
    public UpdateStreamRequestSerialiser(UpdateStreamIdSerialiser updateStreamIdSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIdSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamRequest value) throws IOException {
        updateStreamIdSerialiser.write(out, value.getStreamId());
        // The update is flattened from IBytes to a plain array here and wrapped back with
        // IBytes.toIBytes in readUnchecked.
        EncodedDataCodec.writeByteArray(out, value.getUpdate().toByteArray());
    }

    @Override
    protected UpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        // The id must be read before the update bytes because write puts it first.
        final UpdateStreamId streamId = updateStreamIdSerialiser.read(in);
        return new UpdateStreamRequest(streamId, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
