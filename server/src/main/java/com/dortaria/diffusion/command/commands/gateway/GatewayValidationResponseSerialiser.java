/*
 * Encodes a GatewayValidationResponse as one byte holding its ordinal, and decodes it by indexing
 * the constants with that byte.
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
 * The wire encoding of {@link Gateway.GatewayValidationResponse}: its ordinal, as a byte.
 */
@Immutable
@CommandSerialiser(spec = "gateway-validation-response", valueType = Gateway.GatewayValidationResponse.class)
public final class GatewayValidationResponseSerialiser extends AbstractSerialiser<Gateway.GatewayValidationResponse> {

    /**
     * Cached once, so each read indexes the same array instead of getting a fresh copy from
     * values() on every call.
     */
    private static final Gateway.GatewayValidationResponse[] VALUES = Gateway.GatewayValidationResponse.values();

    @Override
    public void write(OutputStream out, Gateway.GatewayValidationResponse value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.ordinal());
    }

    @Override
    protected Gateway.GatewayValidationResponse readUnchecked(InputStream in) throws IOException {
        // Byte 0 maps to the first declared constant, so the order of the constants is the wire
        // format shared with write.
        return VALUES[EncodedDataCodec.readByte(in)];
    }
}
