/*
 * Builds each session token from 24 bytes drawn from one SecureRandom, which all calling threads
 * share, and wraps them in a SessionTokenImpl.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;

import java.security.SecureRandom;

import net.jcip.annotations.ThreadSafe;

/**
 * Generates session tokens from a secure random source.
 */
@ThreadSafe
public final class SessionTokenGeneratorImpl implements SessionTokenGenerator {

    /**
     * With 24 bytes, the unpadded URL-safe base 64 external form is exactly 32 characters.
     */
    private static final int TOKEN_LENGTH = 24;

    private final SecureRandom random = new SecureRandom();

    @Override
    public SessionToken next() {
        final byte[] bytes = new byte[TOKEN_LENGTH];
        random.nextBytes(bytes);
        return new SessionTokenImpl(bytes);
    }
}
