/*
 * Converts a GetSelectorsRequest to and from bytes. The request carries only a session id, so both
 * directions delegate entirely to the SessionIdSerialiser given to the constructor. The encoding
 * of this request is therefore exactly the encoding of the session id.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSelectorsRequest}.
 */
@Immutable
@CommandSerialiser(spec = "get-selectors-request", valueType = GetSelectorsRequest.class)
public final class GetSelectorsRequestSerialiser extends AbstractSerialiser<GetSelectorsRequest> {

    /**
     * Supplied once at construction and reused for every write and read.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public GetSelectorsRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSelectorsRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
    }

    @Override
    protected GetSelectorsRequest readUnchecked(InputStream in) throws IOException {
        // Reads the one field and wraps it in a new request; nothing else is consumed from the
        // stream.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        return new GetSelectorsRequest(sessionId);
    }
}
