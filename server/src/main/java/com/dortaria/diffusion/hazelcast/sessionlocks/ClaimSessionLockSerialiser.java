/*
 * Writes a claim lock as two strings, the server UUID then the claimer, and reads them back in the
 * same order.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimSessionLock}.
 */
@Immutable
public final class ClaimSessionLockSerialiser extends AbstractSerialiser<ClaimSessionLock> {

    @Override
    public void write(OutputStream out, ClaimSessionLock value) throws IOException {
        EncodedDataCodec.writeString(out, value.getServerUuid());
        EncodedDataCodec.writeString(out, value.getClaimer());
    }

    @Override
    protected ClaimSessionLock readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the first string read becomes the
        // server UUID and the second the claimer. Swapping the writes requires swapping the reads.
        return new ClaimSessionLock(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
