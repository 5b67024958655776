/*
 * Converts a SessionLockRequest to and from bytes in the same layout as
 * SessionLockAcquisitionSerialiser, with the request id in place of the sequence: name string,
 * 64-bit id, scope byte.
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
 * The wire encoding of {@link SessionLockRequest}: lock name, request ID and scope.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-request", valueType = SessionLockRequest.class)
public final class SessionLockRequestSerialiser extends AbstractSerialiser<SessionLockRequest> {

    @Override
    public void write(OutputStream out, SessionLockRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getRequestId());
        // The scope is written as its ordinal, for example UNLOCK_ON_SESSION_LOSS as 0, so the
        // reader depends on SessionLockScope keeping its constant order.
        EncodedDataCodec.writeByte(out, (byte) value.getScope().ordinal());
    }

    @Override
    protected SessionLockRequest readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        final long requestId = EncodedDataCodec.readInt64(in);
        // A scope byte other than 0 or 1 makes the values() lookup throw
        // ArrayIndexOutOfBoundsException.
        return new SessionLockRequest(lockName, requestId, SessionLockScope.values()[EncodedDataCodec.readByte(in)]);
    }
}
