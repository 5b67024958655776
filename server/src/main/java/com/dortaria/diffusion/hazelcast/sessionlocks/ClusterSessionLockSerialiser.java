/*
 * Writes a lock allocation as the server UUID, the owner and a 64-bit sequence, in that order, and
 * reads the fields back in the same order.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClusterLockAllocation}.
 */
@Immutable
public final class ClusterSessionLockSerialiser extends AbstractSerialiser<ClusterLockAllocation> {

    @Override
    public void write(OutputStream out, ClusterLockAllocation value) throws IOException {
        EncodedDataCodec.writeString(out, value.getServerUuid());
        EncodedDataCodec.writeString(out, value.getOwner());
        EncodedDataCodec.writeInt64(out, value.getSequence());
    }

    @Override
    protected ClusterLockAllocation readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, which keeps the three reads in the order the
        // fields were written.
        return new ClusterLockAllocation(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in), EncodedDataCodec.readInt64(in));
    }
}
