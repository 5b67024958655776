/*
 * Converts an UnsubscribeAllControlRequest to and from bytes: the session id, written by the
 * injected SessionIdSerialiser, followed by the selector as an encoded string. Reading consumes
 * the same two fields in the same order and builds a new request, so the write and read methods
 * must change together.
 */
package com.dortaria.diffusion.command.commands.control.client;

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
 * The wire encoding of {@link UnsubscribeAllControlRequest}.
 */
@Immutable
@CommandSerialiser(spec = "unsubscribe-all-control-request", valueType = UnsubscribeAllControlRequest.class)
public final class UnsubscribeAllControlRequestSerialiser extends AbstractSerialiser<UnsubscribeAllControlRequest> {

    /**
     * Delegate supplied at construction and used for the session id on both the write and read
     * paths; it is never reassigned.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public UnsubscribeAllControlRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, UnsubscribeAllControlRequest value) throws IOException {
        // The session id goes first; readUnchecked relies on this order, so swapping these two
        // calls would misalign every field after it.
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected UnsubscribeAllControlRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String selector = EncodedDataCodec.readString(in);
        return new UnsubscribeAllControlRequest(sessionId, selector);
    }
}
