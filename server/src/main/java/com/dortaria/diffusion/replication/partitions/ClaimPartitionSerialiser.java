package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimPartition}: the claimer and the generation it
 * last saw. The compacter factory and failure handler of the reading server
 * are used.
 */
@Immutable
public final class ClaimPartitionSerialiser extends AbstractSerialiser<ClaimPartition> {

    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler compactionFailureHandler;

    /**
     * Constructor.
     *
     * @param compacterFactory creates the compacters of new logs
     * @param compactionFailureHandler handles failures to compact new logs
     */
    public ClaimPartitionSerialiser(
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
    }

    @Override
    public void write(OutputStream out, ClaimPartition value) throws IOException {
        EncodedDataCodec.writeString(out, value.getClaimerId());
        EncodedDataCodec.writeInt32(out, value.getOriginalGeneration());
    }

    @Override
    protected ClaimPartition readUnchecked(InputStream in) throws IOException {
        final String claimerId = EncodedDataCodec.readString(in);
        final int originalGeneration = EncodedDataCodec.readInt32(in);
        return new ClaimPartition(claimerId, compacterFactory, compactionFailureHandler, originalGeneration);
    }
}
