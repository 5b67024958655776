/*
 * Encodes a PartitionGeneration as its partition id, its generation and its file-recovery-complete
 * flag, in that order, and reads them back the same way. PartitionEventSerialiser uses it for the
 * generation part of each event.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionGeneration}.
 */
@Immutable
public final class PartitionGenerationSerialiser extends AbstractSerialiser<PartitionGeneration> {

    @Override
    public void write(OutputStream out, PartitionGeneration value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartition());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
    }

    @Override
    protected PartitionGeneration readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the reads happen in the order partition,
        // generation, flag, matching write.
        return new PartitionGeneration(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in), EncodedDataCodec.readBoolean(in));
    }
}
