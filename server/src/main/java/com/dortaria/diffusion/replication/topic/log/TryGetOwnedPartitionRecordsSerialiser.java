/*
 * Encodes a TryGetOwnedPartitionRecords as only its expected generation, a single 32-bit integer.
 * That is all the processor needs to check ownership on the member holding the log.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TryGetOwnedPartitionRecords}.
 */
@Immutable
public final class TryGetOwnedPartitionRecordsSerialiser extends AbstractSerialiser<TryGetOwnedPartitionRecords> {

    @Override
    public void write(OutputStream out, TryGetOwnedPartitionRecords value) throws IOException {
        // The generation is the processor's only state, so nothing else is written.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
    }

    @Override
    protected TryGetOwnedPartitionRecords readUnchecked(InputStream in) throws IOException {
        return new TryGetOwnedPartitionRecords(EncodedDataCodec.readInt32(in));
    }
}
