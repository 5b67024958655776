/*
 * Encodes a MarkPartitionFileRecoveryComplete as just its generation and update, two 32-bit
 * integers; its content is always null, so nothing else is written.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MarkPartitionFileRecoveryComplete}.
 */
@Immutable
public final class MarkPartitionFileRecoveryCompleteSerialiser extends AbstractSerialiser<MarkPartitionFileRecoveryComplete> {

    @Override
    public void write(OutputStream out, MarkPartitionFileRecoveryComplete value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
    }

    @Override
    protected MarkPartitionFileRecoveryComplete readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the first integer read becomes the generation
        // and the second the update, the same order write puts them in.
        return new MarkPartitionFileRecoveryComplete(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in));
    }
}
