/*
 * Encodes a licence outcome as its ordinal in one byte, and decodes by using that byte as an index
 * into the constants.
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
 * The wire encoding of {@link ReplaceLicenceResponse}: its ordinal, as a byte.
 */
@Immutable
@CommandSerialiser(spec = "replace-licence-response", valueType = ReplaceLicenceResponse.class)
public final class ReplaceLicenceResponseSerialiser extends AbstractSerialiser<ReplaceLicenceResponse> {

    /**
     * Cached because values() builds a new array on each call. Its index order is the order in
     * which the constants are declared.
     */
    private static final ReplaceLicenceResponse[] VALUES = ReplaceLicenceResponse.values();

    @Override
    public void write(OutputStream out, ReplaceLicenceResponse value) throws IOException {
        // LICENCE_EXPIRED, the fifth constant, is sent as 4. Reordering constants or inserting new
        // ones changes the meaning of bytes already sent.
        EncodedDataCodec.writeByte(out, (byte) value.ordinal());
    }

    @Override
    protected ReplaceLicenceResponse readUnchecked(InputStream in) throws IOException {
        // A byte of 4 selects VALUES[4], which is LICENCE_EXPIRED. A byte with no matching
        // constant throws ArrayIndexOutOfBoundsException.
        return VALUES[EncodedDataCodec.readByte(in)];
    }
}
