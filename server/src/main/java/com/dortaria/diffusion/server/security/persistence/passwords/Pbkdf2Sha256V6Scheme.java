/*
 * Derives 256-bit PBKDF2 keys with HMAC-SHA256 for identifiers of the form V6- followed by an
 * iteration count, after replacing the password with the hex of its SHA-256 digest. It differs
 * from V5 only in the PBKDF2 algorithm and the key length. PasswordSchemesImpl maps configured
 * PBKDF-SHA256- names to this scheme.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;
import javax.xml.bind.DatatypeConverter;

import net.jcip.annotations.ThreadSafe;

/**
 * V6 Password hashing scheme using PBKDF and SHA-256.
 * Same as {@link Pbkdf2Sha1V5Scheme} but using a 256 bit hash.
 *
 */
@ThreadSafe
final class Pbkdf2Sha256V6Scheme extends AbstractPasswordScheme {

    private static final String IDENTIIFIER_PREFIX = "V6-";


    /**
     * Constructor.
     *
     * @throws NoSuchAlgorithmException
     *             if the requested algorithm is unavailable
     */
    Pbkdf2Sha256V6Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA256");
    }


    @Override
    protected KeySpec createKeySpec(String identifier, byte[] salt, String passwordString) {
        // For example, V6-50000 gives 50000 iterations with a 256-bit key.
        int iterations = Integer.parseInt(identifier.substring(IDENTIIFIER_PREFIX.length()));
        return new PBEKeySpec(normalise(passwordString),
                              salt,
                              iterations,
                              256);
    }


    /**
     * Encodes the password as UTF-8, digests it with SHA-256 and returns 64 upper-case hex
     * characters, so PBKDF2 always sees a fixed-length ASCII input.
     */
    private static char[] normalise(String passwordString) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(passwordString.getBytes(StandardCharsets.UTF_8));
            return DatatypeConverter.printHexBinary(hash).toCharArray();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("MessageDigest SHA-256 unavailable", e);
        }
    }

    @Override
    public boolean recognisesIdentifier(String identifier) {
        // Requires the V6- prefix and a suffix that isPositiveInteger accepts.
        return identifier.startsWith(IDENTIIFIER_PREFIX) && isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length()));
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }
}
