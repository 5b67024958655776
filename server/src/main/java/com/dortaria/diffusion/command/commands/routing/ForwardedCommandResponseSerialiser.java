/*
 * Serialises a forwarded command response, whose content is already a serialised result. Writing
 * goes through the trailing-bytes contract: no head is written and the response itself is the
 * tail. Reading takes a byte array from the stream with EncodedDataCodec.readByteArray and wraps
 * it.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link ForwardedCommandResponse}.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "forwarded-command-response",
        valueType = ForwardedCommandResponse.class)
public final class ForwardedCommandResponseSerialiser
                extends AbstractSerialiser<ForwardedCommandResponse>
                implements TrailingBytesWriteSerialiser<ForwardedCommandResponse> {

    @Override
    protected ForwardedCommandResponse readUnchecked(final InputStream in) throws IOException {
        return new ForwardedCommandResponse(EncodedDataCodec.readByteArray(in));
    }

    /**
     * Nothing goes in the head because the response carries no fields besides its bytes; all of
     * its output comes from getTail.
     */
    @Override
    public void writeHead(final OutputStream out, final ForwardedCommandResponse value) throws IOException {
        // no-op
    }

    @Override
    public IBytes getTail(final ForwardedCommandResponse value) {
        // The response extends WholeArrayIBytes, so it is already an IBytes and serves as its own
        // tail without conversion.
        return value;
    }
}
