/*
 * Encodes a GatewayClientList as a collection of client keys, each written and read by the
 * injected GatewayClientKeySerialiser. A key inside the list therefore has the same type-then-ID
 * form as a key sent on its own.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayClientList}.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-list", valueType = GatewayClientList.class)
public final class GatewayClientListSerialiser extends AbstractSerialiser<GatewayClientList> {

    private final GatewayClientKeySerialiser gatewayClientKeySerialiser;

    /**
     * Constructor.
     *
     * @param gatewayClientKeySerialiser the serialiser it delegates to
     */
    public GatewayClientListSerialiser(GatewayClientKeySerialiser gatewayClientKeySerialiser) {
        this.gatewayClientKeySerialiser = gatewayClientKeySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientList value) throws IOException {
        // Each element goes through the key serialiser's write, so every key becomes its type
        // string followed by its ID string.
        EncodedDataCodec.writeCollection(out, gatewayClientKeySerialiser, value.getClients());
    }

    @Override
    protected GatewayClientList readUnchecked(InputStream in) throws IOException {
        final List<GatewayClientKey> clients = EncodedDataCodec.readList(in, gatewayClientKeySerialiser);
        // The list returned by readList is stored as is by the GatewayClientList constructor, with
        // no copy.
        return new GatewayClientList(clients);
    }
}
