/*
 * Encodes a GatewayClient as its key, through the shared GatewayClientKeySerialiser, followed by
 * its configuration and schema strings. Reading consumes the same three parts in the same order
 * and builds a new GatewayClient from them.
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
 * The wire encoding of {@link GatewayClient}.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client", valueType = GatewayClient.class)
public final class GatewayClientSerialiser extends AbstractSerialiser<GatewayClient> {

    private final GatewayClientKeySerialiser gatewayClientKeySerialiser;

    /**
     * Constructor.
     *
     * @param gatewayClientKeySerialiser the serialiser it delegates to
     */
    public GatewayClientSerialiser(GatewayClientKeySerialiser gatewayClientKeySerialiser) {
        this.gatewayClientKeySerialiser = gatewayClientKeySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClient value) throws IOException {
        // The key is written as its type and ID strings, so the stream holds four strings in a
        // row: type, ID, configuration, schema.
        gatewayClientKeySerialiser.write(out, value.getKey());
        EncodedDataCodec.writeString(out, value.getConfiguration());
        EncodedDataCodec.writeString(out, value.getSchema());
    }

    @Override
    protected GatewayClient readUnchecked(InputStream in) throws IOException {
        final GatewayClientKey key = gatewayClientKeySerialiser.read(in);
        // The configuration is read before the schema to mirror write. Both are plain strings, so
        // swapping these two lines would silently exchange the values.
        final String configuration = EncodedDataCodec.readString(in);
        final String schema = EncodedDataCodec.readString(in);
        return new GatewayClient(key, configuration, schema);
    }
}
