/*
 * Encodes a per-session property update as the session id, then the map of properties to overwrite
 * and the list of names to remove. The session id is written by the serialiser supplied at
 * construction. readUnchecked reads those three fields back in the same order and passes them
 * unchanged to the request's constructor.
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
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SetSessionPropertiesRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-request", valueType = SetSessionPropertiesRequest.class)
public final class SetSessionPropertiesRequestSerialiser extends AbstractSerialiser<SetSessionPropertiesRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public SetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SetSessionPropertiesRequest value) throws IOException {
        // The session id comes first, so the reader decodes it with the same delegated serialiser
        // before it reads the codec-encoded map and list.
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeStringMap(out, value.getOverwriteProperties());
        EncodedDataCodec.writeStrings(out, value.getRemoveProperties());
    }

    @Override
    protected SetSessionPropertiesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final Map<String, String> overwriteProperties = EncodedDataCodec.readStringMap(in);
        // As in the filter variant, the removal names stay a list, and no merging of repeated
        // names happens here.
        final List<String> removeProperties = EncodedDataCodec.readStrings(in);
        return new SetSessionPropertiesRequest(sessionId, overwriteProperties, removeProperties);
    }
}
