package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;

import java.util.Arrays;
import java.util.Base64;

import net.jcip.annotations.Immutable;

/**
 * A session token holding its bytes. The external form is URL-safe base 64.
 */
@Immutable
public final class SessionTokenImpl implements SessionToken {

    private final byte[] bytes;

    /**
     * Constructor.
     *
     * @param bytes the token bytes; copied
     */
    public SessionTokenImpl(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * Parses the external form of a token.
     *
     * @param externalString the text given to the client
     * @return the token
     * @throws IllegalArgumentException if the text is not a token
     */
    public static SessionToken fromExternalString(String externalString) {
        return new SessionTokenImpl(Base64.getUrlDecoder().decode(externalString));
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toExternalString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SessionTokenImpl && Arrays.equals(bytes, ((SessionTokenImpl) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toExternalString();
    }
}
