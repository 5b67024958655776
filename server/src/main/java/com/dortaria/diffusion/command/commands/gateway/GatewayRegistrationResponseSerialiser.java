/*
 * Encodes the outcome of a registration as a boolean that is true when a client is present. It is
 * followed either by the full client, through GatewayClientSerialiser, or by the error code as one
 * byte holding its enum ordinal. Reading branches on the same boolean to choose the matching
 * constructor.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GatewayRegistrationResponse}: whether the client was registered,
 * then the client or the error code.
 */
@Immutable
@CommandSerialiser(spec = "gateway-registration-response", valueType = GatewayRegistrationResponse.class)
public final class GatewayRegistrationResponseSerialiser extends AbstractSerialiser<GatewayRegistrationResponse> {

    /**
     * The array is cached once because values() returns a fresh array on each call. Indexing it by
     * the byte read turns the ordinal back into the code, which makes the enum's declaration order
     * part of the wire format.
     */
    private static final Gateway.GatewayRegistrationException.ErrorCode[] CODES =
        Gateway.GatewayRegistrationException.ErrorCode.values();

    private final GatewayClientSerialiser clientSerialiser;

    /**
     * Constructor.
     *
     * @param clientSerialiser the serialiser of the client
     */
    public GatewayRegistrationResponseSerialiser(GatewayClientSerialiser clientSerialiser) {
        this.clientSerialiser = clientSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayRegistrationResponse value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.getClient() != null);
        if (value.getClient() != null) {
            clientSerialiser.write(out, value.getClient());
        }
        else {
            // For example, the code declared third is written as byte 2 and read back as CODES[2].
            EncodedDataCodec.writeByte(out, (byte) value.getErrorCode().ordinal());
        }
    }

    @Override
    protected GatewayRegistrationResponse readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readBoolean(in) ?
            new GatewayRegistrationResponse(clientSerialiser.read(in)) :
            new GatewayRegistrationResponse(CODES[EncodedDataCodec.readByte(in)]);
    }
}
