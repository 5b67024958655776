/*
 * Encodes a RevokeAuthenticationRequest as nothing but the target session's id, which the injected
 * SessionIdSerialiser writes and reads. The request type adds no fields of its own, so the byte
 * layout of this command is exactly the session id format.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link RevokeAuthenticationRequest}.
 */
@Immutable
@CommandSerialiser(spec = "revoke-authentication-request", valueType = RevokeAuthenticationRequest.class)
public final class RevokeAuthenticationRequestSerialiser extends AbstractSerialiser<RevokeAuthenticationRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public RevokeAuthenticationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, RevokeAuthenticationRequest value) throws IOException {
        // The session id comes from the AbstractSessionIdRequest base class; no header or length
        // is written around it.
        sessionIdSerialiser.write(out, value.getSessionId());
    }

    @Override
    protected RevokeAuthenticationRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // Each decode builds a new request around the decoded id; the serialiser keeps no state
        // between calls.
        return new RevokeAuthenticationRequest(sessionId);
    }
}
