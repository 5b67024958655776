/*
 * Encodes and decodes the result of a session-lock query as a boolean presence flag, followed by
 * the lock's details only when the flag is true. The details encoding lives in writeDetails and
 * readDetails, which are package-visible so that the serialiser for many locks can reuse them per
 * lock. Both must keep the same field order: name, session ID, then sequence.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSessionLockResult}: whether the lock is held, then its details. A lock's details are its name, the session that holds
 * it and its sequence.
 */
@Immutable
@CommandSerialiser(spec = "get-session-lock-result", valueType = GetSessionLockResult.class)
public final class GetSessionLockResultSerialiser extends AbstractSerialiser<GetSessionLockResult> {

    /**
     * Writes and reads the holder's session ID inside each lock's details.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser of the sessions
     */
    public GetSessionLockResultSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionLockResult value) throws IOException {
        // The flag lets a reader tell a lock that is not held from one that is, because no details
        // follow a false flag.
        EncodedDataCodec.writeBoolean(out, value.getDetails() != null);
        if (value.getDetails() != null) {
            writeDetails(out, value.getDetails());
        }
    }

    @Override
    protected GetSessionLockResult readUnchecked(InputStream in) throws IOException {
        // A false flag yields the shared NONE instance rather than a new object, so the result's
        // details are null.
        return EncodedDataCodec.readBoolean(in) ? new GetSessionLockResult(readDetails(in)) : GetSessionLockResult.NONE;
    }

    void writeDetails(OutputStream out, ClientControl.SessionLockDetails details) throws IOException {
        EncodedDataCodec.writeString(out, details.getLockName());
        // The cast requires the details' session ID to be an InternalSessionId; any other
        // SessionId type makes this line throw ClassCastException.
        sessionIdSerialiser.write(out, (InternalSessionId) details.getSessionId());
        EncodedDataCodec.writeInt64(out, details.getSequence());
    }

    ClientControl.SessionLockDetails readDetails(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // The sequence is read last, as a 64-bit integer, matching writeDetails, which writes it
        // after the session ID.
        return new SessionLockDetailsImpl(name, sessionId, EncodedDataCodec.readInt64(in));
    }
}
