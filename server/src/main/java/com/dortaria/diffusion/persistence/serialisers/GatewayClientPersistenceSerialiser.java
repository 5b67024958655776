/*
 * Persists gateway clients by passing the stream straight to the gateway client command
 * serialiser, so the persisted bytes are the command encoding and any change to that encoding
 * changes the persisted form. The object's name is the string form of the client's key.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Persists gateway clients in their command encoding.
 */
@Immutable
public final class GatewayClientPersistenceSerialiser extends AbstractPersistenceSerialiser<GatewayClient> {

    private final GatewayClientSerialiser serialiser;

    /**
     * Constructor.
     *
     * @param serialisers the command serialisers, which hold that of gateway clients
     */
    public GatewayClientPersistenceSerialiser(SerialisationContext serialisers) {
        super(SerialisedKey.Type.GATEWAY_CLIENT);
        // Looked up once from the serialisation context at construction and reused for every write
        // and read.
        this.serialiser = serialisers.getInstance(GatewayClientSerialiser.class);
    }

    @Override
    String nameOf(GatewayClient client) {
        return client.getKey().toStringKey();
    }

    @Override
    void write(OutputStream out, GatewayClient client) throws IOException {
        serialiser.write(out, client);
    }

    @Override
    GatewayClient read(InputStream in, SerialisedObject serialised) throws IOException {
        return serialiser.read(in);
    }
}
