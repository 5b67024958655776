/*
 * Encodes and decodes the answer to a session-properties request as a boolean that tells whether
 * the session exists, followed by its property map only when it does.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSessionPropertiesResult}: a flag that tells whether the session
 * exists, then its properties.
 */
@Immutable
@CommandSerialiser(spec = "get-session-properties-result", valueType = GetSessionPropertiesResult.class)
public final class GetSessionPropertiesResultSerialiser extends AbstractSerialiser<GetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, GetSessionPropertiesResult value) throws IOException {
        // A null map marks a missing session; an empty map means a session with no properties,
        // which still writes true followed by an empty map.
        EncodedDataCodec.writeBoolean(out, value.getProperties() != null);
        if (value.getProperties() != null) {
            EncodedDataCodec.writeStringMap(out, value.getProperties());
        }
    }

    @Override
    protected GetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {
        // A false tag returns the shared NO_SUCH_SESSION instance rather than a new object.
        return EncodedDataCodec.readBoolean(in) ?
            GetSessionPropertiesResult.createResult(EncodedDataCodec.readStringMap(in)) :
            GetSessionPropertiesResult.NO_SUCH_SESSION;
    }
}
