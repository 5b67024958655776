package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * {@link Credentials} as a type and bytes.
 */
@Immutable
public final class CredentialsImpl implements Credentials {

    /**
     * No credentials.
     */
    public static final Credentials NO_CREDENTIALS = new CredentialsImpl(Type.NONE, new byte[0]);

    private final Type theType;
    private final byte[] theBytes;

    /**
     * Constructor.
     *
     * @param type the type
     * @param bytes the bytes, copied
     */
    public CredentialsImpl(Type type, byte[] bytes) {
        theType = type;
        theBytes = bytes.clone();
    }

    /**
     * @param password a password
     * @return password credentials
     */
    public static Credentials createPasswordCredentials(String password) {
        return new CredentialsImpl(Type.PLAIN_PASSWORD, password.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Type getType() {
        return theType;
    }

    @Override
    public byte[] toBytes() {
        return theBytes.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CredentialsImpl)) {
            return false;
        }
        final CredentialsImpl other = (CredentialsImpl) obj;
        return theType == other.theType && Arrays.equals(theBytes, other.theBytes);
    }

    @Override
    public int hashCode() {
        return theType.hashCode() * 31 + Arrays.hashCode(theBytes);
    }

    /**
     * The bytes are left out, so passwords are not logged.
     */
    @Override
    public String toString() {
        return "Credentials[" + theType + "]";
    }
}
