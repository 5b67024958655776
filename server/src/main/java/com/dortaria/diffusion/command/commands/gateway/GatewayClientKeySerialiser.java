/*
 * Encodes a GatewayClientKey as two strings, its type and then its ID, and reads them back in that
 * order. The client list and client serialisers delegate to this one for every key they carry.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayClientKey}: its type, then its ID.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-key", valueType = GatewayClientKey.class)
public final class GatewayClientKeySerialiser extends AbstractSerialiser<GatewayClientKey> {

    @Override
    public void write(OutputStream out, GatewayClientKey value) throws IOException {
        EncodedDataCodec.writeString(out, value.getType());
        EncodedDataCodec.writeString(out, value.getId());
    }

    @Override
    protected GatewayClientKey readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first string read becomes the type and
        // the second becomes the ID, matching the order write uses.
        return new GatewayClientKey(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
