/*
 * Converts a PeerAuthenticatorResponse to and from bytes in the same layout as the authenticator
 * response: a decision ordinal byte, then the properties map.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link PeerAuthenticatorResponse}: the decision, then the properties.
 */
@Immutable
@CommandSerialiser(spec = "peer-authenticator-response", valueType = PeerAuthenticatorResponse.class)
public final class PeerAuthenticatorResponseSerialiser extends AbstractSerialiser<PeerAuthenticatorResponse> {

    /**
     * Cached once since values() allocates a new array on each call; its indexes match the
     * ordinals that write emits.
     */
    private static final AuthenticatorResponse.Decision[] DECISIONS = AuthenticatorResponse.Decision.values();

    @Override
    public void write(OutputStream out, PeerAuthenticatorResponse value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getDecision().ordinal());
        EncodedDataCodec.writeStringMap(out, value.getProperties());
    }

    @Override
    protected PeerAuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        final AuthenticatorResponse.Decision decision = DECISIONS[EncodedDataCodec.readByte(in)];
        // Always builds a new instance, even for decisions that have shared constants such as
        // DENY, so a response read here is never the same object as those constants.
        return new PeerAuthenticatorResponse(decision, EncodedDataCodec.readStringMap(in));
    }
}
