/*
 * Derives PBKDF2 keys with HMAC-SHA1 and a 160-bit length for identifiers of the form V5- followed
 * by an iteration count. The password is first replaced by the hex of its SHA-256 digest, so the
 * character array fed to PBKDF2 is always 64 characters long, whatever the password's length.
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
 * V5 Password hashing scheme using PBKDF and SHA1.
 */
@ThreadSafe
final class Pbkdf2Sha1V5Scheme extends AbstractPasswordScheme {

    private static final String IDENTIIFIER_PREFIX = "V5-";


    /**
     * Constructor.
     *
     * @throws NoSuchAlgorithmException if the requested algorithm is unavailable
     */
    Pbkdf2Sha1V5Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA1");

    }


    @Override
    protected KeySpec createKeySpec(String identifier, byte[] salt, String passwordString) {
        // For example, V5-10000 gives 10000 iterations.
        int iterations = Integer.parseInt(identifier.substring(IDENTIIFIER_PREFIX.length()));
        return new PBEKeySpec(normalise(passwordString),
                              salt,
                              iterations,
                              160);
    }


    /**
     * Encodes the password as UTF-8, hashes it with SHA-256 and returns the upper-case hex digits;
     * even the empty password yields 64 characters.
     */
    private static char[] normalise(String passwordString) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(passwordString.getBytes(StandardCharsets.UTF_8));
            return DatatypeConverter.printHexBinary(hash).toCharArray();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new AssertionError("MessageDigest SHA-256 unavailable", e);
        }
    }


    @Override
    public boolean recognisesIdentifier(String identifier) {
        return identifier.startsWith(IDENTIIFIER_PREFIX) && isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length()));
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

}
