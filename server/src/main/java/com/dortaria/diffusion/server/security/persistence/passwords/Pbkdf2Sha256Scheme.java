/*
 * Derives 256-bit PBKDF2 keys with HMAC-SHA256 from the raw password characters, for identifiers
 * of the form V4- followed by an iteration count. The scheme is reported as deprecated.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * V4 Password hashing scheme using PBKDF-SHA256.
 *
 */
@ThreadSafe
final class Pbkdf2Sha256Scheme extends AbstractPasswordScheme {

    private static final String IDENTIIFIER_PREFIX = "V4-";


    /**
     * Constructor.
     *
     * @throws NoSuchAlgorithmException if the requested algorithm is unavailable
     */
    Pbkdf2Sha256Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA256");
    }


    @Override
    protected KeySpec createKeySpec(String identifier, byte[] salt, String passwordString) {
        // For example, V4-10000 gives 10000 iterations; unlike V6, the password characters go to
        // PBKDF2 unchanged.
        int iterations = Integer.parseInt(identifier.substring(IDENTIIFIER_PREFIX.length()));
        return new PBEKeySpec(passwordString.toCharArray(),
                              salt,
                              iterations,
                              256);
    }


    @Override
    public boolean recognisesIdentifier(String identifier) {
        // Requires the V4- prefix and a suffix that isPositiveInteger accepts.
        return identifier.startsWith(IDENTIIFIER_PREFIX) && isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length()));
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }

}
