/*
 * Encodes a ChangePrincipalRequest as its principal string followed by its credentials, and
 * decodes the same layout back into a new request. The credentials go through the injected
 * CredentialsSerialiser, so their byte format is whatever that serialiser defines. write and
 * readUnchecked must keep the same field order, because nothing in the stream marks where one
 * field ends and the next begins.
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

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ChangePrincipalRequest}.
 */
@Immutable
@CommandSerialiser(spec = "change-principal-request", valueType = ChangePrincipalRequest.class)
public final class ChangePrincipalRequestSerialiser extends AbstractSerialiser<ChangePrincipalRequest> {

    /**
     * Handles the credentials part of both write and read; the class keeps no other state.
     */
    private final CredentialsSerialiser credentialsSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser the serialiser it delegates to
     */
    public ChangePrincipalRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, ChangePrincipalRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        credentialsSerialiser.write(out, value.getCredentials());
    }

    @Override
    protected ChangePrincipalRequest readUnchecked(InputStream in) throws IOException {
        // The principal is read before the credentials because write puts it first; swapping these
        // two reads would misread both fields.
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = credentialsSerialiser.read(in);
        return new ChangePrincipalRequest(principal, credentials);
    }
}
