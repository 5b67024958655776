/*
 * Encodes a GatewayClientRequest as the session ID, through the injected SessionIdSerialiser,
 * followed by the gateway request, through the injected GatewayRequestSerialiser. Reading takes
 * the two parts in the same order. This class writes nothing between the two parts, so write and
 * readUnchecked must change together; a reader that swapped them would parse one part as the
 * other.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayClientRequest}.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-request", valueType = GatewayClientRequest.class)
public final class GatewayClientRequestSerialiser extends AbstractSerialiser<GatewayClientRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;
    private final GatewayRequestSerialiser gatewayRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     * @param gatewayRequestSerialiser the serialiser it delegates to
     */
    public GatewayClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, GatewayRequestSerialiser gatewayRequestSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.gatewayRequestSerialiser = gatewayRequestSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientRequest value) throws IOException {
        // The session ID goes first, and readUnchecked relies on this order.
        sessionIdSerialiser.write(out, value.getSessionId());
        gatewayRequestSerialiser.write(out, value.getRequest());
    }

    @Override
    protected GatewayClientRequest readUnchecked(InputStream in) throws IOException {
        // Separate statements fix the read order: the session ID first, then the request, which
        // begins with its type byte.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final GatewayRequest request = gatewayRequestSerialiser.read(in);
        return new GatewayClientRequest(sessionId, request);
    }
}
