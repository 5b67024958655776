/*
 * Derives PBKDF2 keys with HMAC-SHA1 for two identifier forms: the fixed legacy V1, and V3-
 * followed by an iteration count.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * V1 and V3 Password hashing scheme using PBKDF and SHA1.
 */
@ThreadSafe
final class Pbkdf2Sha1Scheme extends AbstractPasswordScheme {

    private static final String LEGACY_IDENTIFIER = "V1";
    private static final int LEGACY_ITERATIONS = 10000;
    private static final String IDENTIIFIER_PREFIX = "V3-";
    private static final int LEGACY_KEY_LENGTH = 256;


    /**
     * Constructor.
     *
     * @throws NoSuchAlgorithmException if the requested algorithm is unavailable
     */
    Pbkdf2Sha1Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA1");

    }


    @Override
    protected KeySpec createKeySpec(String identifier, byte[] salt, String passwordString) {
        // The legacy branch fixes 10000 iterations and a 256-bit key; every other identifier takes
        // its iteration count from the text after V3-.
        if (LEGACY_IDENTIFIER.endsWith(identifier)) {
            return new PBEKeySpec(passwordString.toCharArray(),
                                  salt,
                                  LEGACY_ITERATIONS,
                                  LEGACY_KEY_LENGTH);
        }

        // For example, V3-20000 gives 20000 iterations with a 160-bit key; text that is not an
        // integer makes parseInt throw NumberFormatException.
        int iterations = Integer.parseInt(identifier.substring(IDENTIIFIER_PREFIX.length()));
        return new PBEKeySpec(passwordString.toCharArray(),
                              salt,
                              iterations,
                              160);
    }


    @Override
    public boolean recognisesIdentifier(String identifier) {
        // Accepts V1 exactly, or V3- followed by text that isPositiveInteger accepts.
        return (identifier.startsWith(IDENTIIFIER_PREFIX) && isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length())))
                || LEGACY_IDENTIFIER.equals(identifier);
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }

}
