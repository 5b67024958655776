/*
 * Converts a SessionLockAcquisition to and from bytes for the command layer: write emits the lock
 * name, then the sequence as a 64-bit integer, then the scope as one byte, and readUnchecked reads
 * the same three fields back in that order.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionLockAcquisition}: lock name, sequence and scope.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-acquisition", valueType = SessionLockAcquisition.class)
public final class SessionLockAcquisitionSerialiser extends AbstractSerialiser<SessionLockAcquisition> {

    @Override
    public void write(OutputStream out, SessionLockAcquisition value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
        // The scope is sent as its enum ordinal, so UNLOCK_ON_CONNECTION_LOSS becomes byte 1;
        // reordering the SessionLockScope constants changes what the bytes mean.
        EncodedDataCodec.writeByte(out, (byte) value.getScope().ordinal());
    }

    @Override
    protected SessionLockAcquisition readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        // The byte indexes SessionLockScope.values(), so any value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return new SessionLockAcquisition(lockName, sequence, SessionLockScope.values()[EncodedDataCodec.readByte(in)]);
    }
}
