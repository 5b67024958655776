/*
 * Encodes a per-session queue conflation request as the session id, followed by the conflate flag.
 * The session id is written by the serialiser passed to the constructor. Decoding reads the id
 * first and then the flag, and builds a new request from them.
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
 * The wire encoding of {@link SetClientQueueConflationRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-client-queue-conflation-request", valueType = SetClientQueueConflationRequest.class)
public final class SetClientQueueConflationRequestSerialiser extends AbstractSerialiser<SetClientQueueConflationRequest> {

    /**
     * Shared by write and readUnchecked, so the encoding of the id is defined in one place outside
     * this class.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public SetClientQueueConflationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SetClientQueueConflationRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeBoolean(out, value.getConflate());
    }

    @Override
    protected SetClientQueueConflationRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // The flag is the last field of the value; nothing of this request follows it.
        final boolean conflate = EncodedDataCodec.readBoolean(in);
        return new SetClientQueueConflationRequest(sessionId, conflate);
    }
}
