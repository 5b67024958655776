/*
 * Converts a SessionLockRequestCancellation to and from bytes: the lock name as a string, then the
 * request id as a 64-bit integer, read back in the same order.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionLockRequestCancellation}: lock name and request ID.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-request-cancellation", valueType = SessionLockRequestCancellation.class)
public final class SessionLockRequestCancellationSerialiser extends AbstractSerialiser<SessionLockRequestCancellation> {

    @Override
    public void write(OutputStream out, SessionLockRequestCancellation value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        // No scope is carried, unlike SessionLockRequestSerialiser, so a cancellation is only
        // these two fields.
        EncodedDataCodec.writeInt64(out, value.getRequestId());
    }

    @Override
    protected SessionLockRequestCancellation readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        // The name is read into a local before the id so the read order matches write; swapping
        // the reads would mix up the name and id bytes.
        return new SessionLockRequestCancellation(lockName, EncodedDataCodec.readInt64(in));
    }
}
