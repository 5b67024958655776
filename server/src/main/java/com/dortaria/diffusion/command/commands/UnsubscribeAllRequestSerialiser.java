/*
 * Converts an UnsubscribeAllRequest to and from bytes as a single string holding its selector.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link UnsubscribeAllRequest}.
 */
@Immutable
@CommandSerialiser(spec = "unsubscribe-all-request", valueType = UnsubscribeAllRequest.class)
public final class UnsubscribeAllRequestSerialiser extends AbstractSerialiser<UnsubscribeAllRequest> {

    @Override
    public void write(OutputStream out, UnsubscribeAllRequest value) throws IOException {
        // The selector string is the whole payload, so a reader takes exactly one string.
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected UnsubscribeAllRequest readUnchecked(InputStream in) throws IOException {
        final String selector = EncodedDataCodec.readString(in);
        // Wraps the string read back into a new request, with no check of its content here.
        return new UnsubscribeAllRequest(selector);
    }
}
