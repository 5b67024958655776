/*
 * Encodes a claim result as the new generation, a 32-bit int, followed by the file-recovery flag,
 * and decodes them in that order.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimPartitionResult}.
 */
@Immutable
public final class ClaimPartitionResultSerialiser extends AbstractSerialiser<ClaimPartitionResult> {

    @Override
    public void write(OutputStream out, ClaimPartitionResult value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getNewGeneration());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
    }

    @Override
    protected ClaimPartitionResult readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the int is read before the boolean, matching
        // the order that write uses.
        return new ClaimPartitionResult(EncodedDataCodec.readInt32(in), EncodedDataCodec.readBoolean(in));
    }
}
