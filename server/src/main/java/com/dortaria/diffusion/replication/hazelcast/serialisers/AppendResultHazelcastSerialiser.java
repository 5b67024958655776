/*
 * Serialises PartitionLog.AppendResult for Hazelcast as a single byte holding the constant's
 * ordinal, and reads it back by indexing the constants. Both ends must share the same order of
 * constants.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Serialises {@link PartitionLog.AppendResult} for Hazelcast as its ordinal.
 */
@Immutable
public final class AppendResultHazelcastSerialiser implements StreamSerializer<PartitionLog.AppendResult> {

    /**
     * Cached because values() returns a new array on each call; the index of each constant is its
     * ordinal.
     */
    private static final PartitionLog.AppendResult[] VALUES = PartitionLog.AppendResult.values();

    private final int typeId;

    /**
     * Constructor.
     *
     * @param typeId the Hazelcast type identifier, greater than zero
     */
    public AppendResultHazelcastSerialiser(int typeId) {
        this.typeId = typeId;
    }

    @Override
    public void write(ObjectDataOutput out, PartitionLog.AppendResult value) throws IOException {
        // writeByte keeps only the low eight bits and readByte is signed, so this round-trips only
        // while there are at most 128 constants.
        out.writeByte(value.ordinal());
    }

    @Override
    public PartitionLog.AppendResult read(ObjectDataInput in) throws IOException {
        final int ordinal = in.readByte();
        // An out-of-range ordinal is reported as an IOException instead of an
        // ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= VALUES.length) {
            throw new IOException("Invalid append result " + ordinal);
        }
        return VALUES[ordinal];
    }

    @Override
    public int getTypeId() {
        return typeId;
    }
}
