/*
 * Writes and reads a GatewayValidationRequest as three fields in a fixed order: the client key
 * through the injected GatewayClientKeySerialiser, the configuration mode as its enum ordinal in
 * one byte, then the hash as a byte array. readUnchecked takes the fields in the order write emits
 * them, so the two methods must change together.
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
 * The wire encoding of {@link GatewayValidationRequest}.
 */
@Immutable
@CommandSerialiser(spec = "gateway-validation-request", valueType = GatewayValidationRequest.class)
public final class GatewayValidationRequestSerialiser extends AbstractSerialiser<GatewayValidationRequest> {

    /**
     * Used by both write and read, so the key is encoded the same way in both directions.
     */
    private final GatewayClientKeySerialiser gatewayClientKeySerialiser;

    /**
     * Constructor.
     *
     * @param gatewayClientKeySerialiser the serialiser it delegates to
     */
    public GatewayValidationRequestSerialiser(GatewayClientKeySerialiser gatewayClientKeySerialiser) {
        this.gatewayClientKeySerialiser = gatewayClientKeySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayValidationRequest value) throws IOException {
        gatewayClientKeySerialiser.write(out, value.getClientKey());
        // The ordinal is the wire value, so reordering ConfigurationMode constants changes what
        // sent bytes mean; a mode with ordinal 1 goes out as byte 1.
        EncodedDataCodec.writeByte(out, (byte) value.getConfigurationMode().ordinal());
        EncodedDataCodec.writeByteArray(out, value.getHash());
    }

    @Override
    protected GatewayValidationRequest readUnchecked(InputStream in) throws IOException {
        final GatewayClientKey clientKey = gatewayClientKeySerialiser.read(in);
        // Indexes values() by the byte read, reversing the cast in write; a byte with no matching
        // constant makes the array lookup throw.
        final Gateway.ConfigurationMode configurationMode = Gateway.ConfigurationMode.values()[EncodedDataCodec.readByte(in)];
        final byte[] hash = EncodedDataCodec.readByteArray(in);
        return new GatewayValidationRequest(clientKey, configurationMode, hash);
    }
}
