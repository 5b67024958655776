/*
 * Encodes a ReauthenticateRequest as the principal string, then the credentials through the
 * injected CredentialsSerialiser, then the proposed session properties as a string map; decoding
 * reads the three back in that order. The first two fields use the same encoding as
 * ChangePrincipalRequestSerialiser, with the property map appended after them.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ReauthenticateRequest}.
 */
@Immutable
@CommandSerialiser(spec = "reauthenticate-request", valueType = ReauthenticateRequest.class)
public final class ReauthenticateRequestSerialiser extends AbstractSerialiser<ReauthenticateRequest> {

    private final CredentialsSerialiser credentialsSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser the serialiser it delegates to
     */
    public ReauthenticateRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, ReauthenticateRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        credentialsSerialiser.write(out, value.getCredentials());
        // The map comes last, so readUnchecked must read it only after the credentials serialiser
        // has consumed exactly its own bytes.
        EncodedDataCodec.writeStringMap(out, value.getProposedSessionProperties());
    }

    @Override
    protected ReauthenticateRequest readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = credentialsSerialiser.read(in);
        // The decoded map is passed to the request as the codec returns it, with no copy made
        // here.
        final Map<String, String> proposedSessionProperties = EncodedDataCodec.readStringMap(in);
        return new ReauthenticateRequest(principal, credentials, proposedSessionProperties);
    }
}
