/*
 * Converts a PeerAuthenticatorRequest to and from bytes, delegating the credentials to the given
 * serialiser. The layout is handler name, principal, credentials, session properties and proposed
 * properties. Unlike the authenticator request it carries no context flag, so the handler name is
 * the first thing written.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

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
 * The wire encoding of {@link PeerAuthenticatorRequest}.
 */
@Immutable
@CommandSerialiser(spec = "peer-authenticator-request", valueType = PeerAuthenticatorRequest.class)
public final class PeerAuthenticatorRequestSerialiser extends AbstractSerialiser<PeerAuthenticatorRequest> {

    /**
     * Set once in the constructor and used for both directions.
     */
    private final CredentialsSerialiser credentialsSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser the serialiser it delegates to
     */
    public PeerAuthenticatorRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, PeerAuthenticatorRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getHandlerName());
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // The credentials sit between the two strings and the two maps, and the delegate decides
        // their length. The maps are found in the right place only if the delegate reads back
        // exactly what it wrote.
        credentialsSerialiser.write(out, value.getCredentials());
        EncodedDataCodec.writeStringMap(out, value.getSessionProperties());
        EncodedDataCodec.writeStringMap(out, value.getProposedProperties());
    }

    @Override
    protected PeerAuthenticatorRequest readUnchecked(InputStream in) throws IOException {
        final String handlerName = EncodedDataCodec.readString(in);
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = credentialsSerialiser.read(in);
        // The first map read is the session properties and the second the proposed ones. Both are
        // plain string maps, so swapping these reads would exchange them without any error.
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        final Map<String, String> proposedProperties = EncodedDataCodec.readStringMap(in);
        return new PeerAuthenticatorRequest(handlerName, principal, credentials, sessionProperties, proposedProperties);
    }
}
