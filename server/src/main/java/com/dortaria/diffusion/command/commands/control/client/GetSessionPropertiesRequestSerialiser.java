/*
 * Encodes and decodes a request for named properties of one session: the session id through
 * SessionIdSerialiser, then the list of property names.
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
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSessionPropertiesRequest}.
 */
@Immutable
@CommandSerialiser(spec = "get-session-properties-request", valueType = GetSessionPropertiesRequest.class)
public final class GetSessionPropertiesRequestSerialiser extends AbstractSerialiser<GetSessionPropertiesRequest> {

    /**
     * Writes and reads the leading session id; it is set once in the constructor.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public GetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSessionPropertiesRequest value) throws IOException {
        // The id must come first because readUnchecked reads it first; the list of names follows
        // as the last field.
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeStrings(out, value.getRequiredProperties());
    }

    @Override
    protected GetSessionPropertiesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // Unlike the role serialisers, this keeps the names in the list that readStrings returns,
        // with no HashSet copy, so their order and any duplicates stay as they were sent.
        final List<String> requiredProperties = EncodedDataCodec.readStrings(in);
        return new GetSessionPropertiesRequest(sessionId, requiredProperties);
    }
}
