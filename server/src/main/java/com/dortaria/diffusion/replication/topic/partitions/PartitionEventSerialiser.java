/*
 * Encodes a PartitionEvent as one byte for its Type ordinal, followed by its PartitionGeneration,
 * which the PartitionGenerationSerialiser writes. Decoding checks the byte before reading the
 * generation.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionEvent}: the type, then the partition
 * generation.
 */
@Immutable
public final class PartitionEventSerialiser extends AbstractSerialiser<PartitionEvent> {

    /**
     * The ordinal written by write indexes this array, so the order of the Type constants is the
     * wire format. Reordering or inserting constants changes what existing bytes mean.
     */
    private static final PartitionEvent.Type[] TYPES = PartitionEvent.Type.values();

    private final PartitionGenerationSerialiser generationSerialiser;

    /**
     * Constructor.
     *
     * @param generationSerialiser the serialiser of the partition generation
     */
    public PartitionEventSerialiser(PartitionGenerationSerialiser generationSerialiser) {
        this.generationSerialiser = generationSerialiser;
    }

    @Override
    public void write(OutputStream out, PartitionEvent value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        generationSerialiser.write(out, value.getPartitionGeneration());
    }

    @Override
    protected PartitionEvent readUnchecked(InputStream in) throws IOException {
        final int type = EncodedDataCodec.readByte(in);
        // With the four Type constants, TYPES.length is 4, so bytes 0 to 3 decode, while, for
        // example, 4 or a negative byte is rejected with an IOException before any generation
        // bytes are read.
        if (type < 0 || type >= TYPES.length) {
            throw new IOException("Invalid partition event type " + type);
        }
        return new PartitionEvent(TYPES[type], generationSerialiser.read(in));
    }
}
