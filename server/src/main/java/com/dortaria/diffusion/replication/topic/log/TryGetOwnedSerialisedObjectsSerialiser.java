/*
 * Encodes a TryGetOwnedSerialisedObjects as only its expected generation, a single 32-bit integer.
 * That is all the processor needs to compare against the log's generation on the member holding
 * it.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TryGetOwnedSerialisedObjects}.
 */
@Immutable
public final class TryGetOwnedSerialisedObjectsSerialiser extends AbstractSerialiser<TryGetOwnedSerialisedObjects> {

    @Override
    public void write(OutputStream out, TryGetOwnedSerialisedObjects value) throws IOException {
        // The generation is the only field of the processor, so one integer fully describes it.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
    }

    @Override
    protected TryGetOwnedSerialisedObjects readUnchecked(InputStream in) throws IOException {
        return new TryGetOwnedSerialisedObjects(EncodedDataCodec.readInt32(in));
    }
}
