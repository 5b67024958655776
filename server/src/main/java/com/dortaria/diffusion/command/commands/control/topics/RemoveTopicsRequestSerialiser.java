/*
 * Converts a RemoveTopicsRequest to and from bytes. Its only field, the selector expression, is
 * written and read as a single encoded string, so the whole encoding is that string.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link RemoveTopicsRequest}.
 */
@Immutable
@CommandSerialiser(spec = "remove-topics-request", valueType = RemoveTopicsRequest.class)
public final class RemoveTopicsRequestSerialiser extends AbstractSerialiser<RemoveTopicsRequest> {

    @Override
    public void write(OutputStream out, RemoveTopicsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected RemoveTopicsRequest readUnchecked(InputStream in) throws IOException {
        // Consumes exactly the one string that write produced and wraps it in a new request.
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new RemoveTopicsRequest(selectorExpression);
    }
}
