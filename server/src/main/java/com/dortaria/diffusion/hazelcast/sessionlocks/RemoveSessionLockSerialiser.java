/*
 * Serialises a remove request as just its 64-bit sequence, written with the shared codec and read
 * back into a new request with the same sequence.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RemoveSessionLock}.
 */
@Immutable
public final class RemoveSessionLockSerialiser extends AbstractSerialiser<RemoveSessionLock> {

    @Override
    public void write(OutputStream out, RemoveSessionLock value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.getSequence());
    }

    @Override
    protected RemoveSessionLock readUnchecked(InputStream in) throws IOException {
        return new RemoveSessionLock(EncodedDataCodec.readInt64(in));
    }
}
