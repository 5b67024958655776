/*
 * Encodes and decodes a request to close one session; the session id is its only field, so the
 * whole encoding is what SessionIdSerialiser writes for that id.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CloseClientRequest}.
 */
@Immutable
@CommandSerialiser(spec = "close-client-request", valueType = CloseClientRequest.class)
public final class CloseClientRequestSerialiser extends AbstractSerialiser<CloseClientRequest> {

    /**
     * Does all the work in both directions; this class adds no framing of its own around the id.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, CloseClientRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
    }

    @Override
    protected CloseClientRequest readUnchecked(InputStream in) throws IOException {
        // Reads just the id that write produced, so the stream is left positioned right after it.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        return new CloseClientRequest(sessionId);
    }
}
