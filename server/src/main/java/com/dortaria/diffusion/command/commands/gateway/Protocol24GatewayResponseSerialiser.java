package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayResponse} from protocol 24, which added the schemas of an operation detail. A response is a kind byte (0 the
 * operations, 1 an operation detail, 2 JSON text, 3 services or shared configurations), then its content; an operation is its name and summary.
 */
@Immutable
@CommandSerialiser(spec = "gateway-response", valueType = GatewayResponse.class)
public final class Protocol24GatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {

    @Override
    public void write(OutputStream out, GatewayResponse value) throws IOException {
        GatewayResponseSerialiser.writeResponse(out, value, true);
    }

    @Override
    protected GatewayResponse readUnchecked(InputStream in) throws IOException {
        return GatewayResponseSerialiser.readResponse(in, true);
    }
}
