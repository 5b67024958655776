package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Carries credentials in a string, as HTTP connection requests do: an empty string is no
 * credentials, anything else is a password.
 */
@Immutable
public final class Protocol4CredentialsTunnel {

    /**
     * The tunnel.
     */
    public static final Protocol4CredentialsTunnel INSTANCE = new Protocol4CredentialsTunnel();

    private Protocol4CredentialsTunnel() {
    }

    /**
     * @param value the string
     * @return the credentials it carries
     */
    public Credentials decodeFromString(String value) {
        if (value.isEmpty()) {
            return CredentialsImpl.NO_CREDENTIALS;
        }
        return new CredentialsImpl(Credentials.Type.PLAIN_PASSWORD, value.getBytes(StandardCharsets.UTF_8));
    }
}
