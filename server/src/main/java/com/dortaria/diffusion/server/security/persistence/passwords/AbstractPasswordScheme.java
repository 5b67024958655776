package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A password scheme that hashes with a secret key factory algorithm.
 */
@ThreadSafe
abstract class AbstractPasswordScheme implements PasswordScheme {

    private static final int SALT_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeyFactory keyFactory;

    /**
     * Constructor.
     *
     * @param algorithm the secret key factory algorithm
     * @throws NoSuchAlgorithmException if the platform lacks the algorithm
     */
    protected AbstractPasswordScheme(String algorithm) throws NoSuchAlgorithmException {
        keyFactory = SecretKeyFactory.getInstance(algorithm);
    }

    @Override
    public final byte[] generateSalt() {
        final byte[] salt = new byte[SALT_LENGTH];
        synchronized (RANDOM) {
            RANDOM.nextBytes(salt);
        }
        return salt;
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
    public final byte[] hashPassword(String identifier, byte[] salt, String passwordString) {
        final KeySpec keySpec = createKeySpec(identifier, salt, passwordString);
        try {
            synchronized (keyFactory) {
                return keyFactory.generateSecret(keySpec).getEncoded();
            }
        }
        catch (InvalidKeySpecException ex) {
            throw new IllegalArgumentException("Unable to hash password for scheme " + identifier, ex);
        }
    }

    /**
     * @param identifier the scheme identifier, which may carry parameters
     * @param salt the salt
     * @param passwordString the password
     * @return the key specification to hash
     */
    protected abstract KeySpec createKeySpec(String identifier, byte[] salt, String passwordString);

    /**
     * @param text some text
     * @return whether the text is a decimal integer greater than zero
     */
    protected static boolean isPositiveInteger(String text) {
        if (text.isEmpty() || text.length() > 9) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return Integer.parseInt(text) > 0;
    }
}
