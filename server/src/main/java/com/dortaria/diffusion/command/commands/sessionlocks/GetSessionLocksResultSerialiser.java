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
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSessionLocksResult}: the details of each lock. A lock's details are its name, the session that holds
 * it and its sequence.
 */
@Immutable
@CommandSerialiser(spec = "get-session-locks-result", valueType = GetSessionLocksResult.class)
public final class GetSessionLocksResultSerialiser extends AbstractSerialiser<GetSessionLocksResult> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser of the sessions
     */
    public GetSessionLocksResultSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionLocksResult value) throws IOException {
        EncodedDataCodec.writeCollection(out, this::writeDetails, value.getLocks().values());
    }

    @Override
    protected GetSessionLocksResult readUnchecked(InputStream in) throws IOException {
        final Map<String, ClientControl.SessionLockDetails> locks = new HashMap<>();
        for (ClientControl.SessionLockDetails details : EncodedDataCodec.readList(in, this::readDetails)) {
            locks.put(details.getLockName(), details);
        }
        return new GetSessionLocksResult(locks);
    }

    private void writeDetails(OutputStream out, ClientControl.SessionLockDetails details) throws IOException {
        EncodedDataCodec.writeString(out, details.getLockName());
        sessionIdSerialiser.write(out, (InternalSessionId) details.getSessionId());
        EncodedDataCodec.writeInt64(out, details.getSequence());
    }

    private ClientControl.SessionLockDetails readDetails(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        return new SessionLockDetailsImpl(name, sessionId, EncodedDataCodec.readInt64(in));
    }
}
