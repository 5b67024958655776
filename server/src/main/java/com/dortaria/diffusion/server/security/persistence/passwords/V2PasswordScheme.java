/*
 * Builds a 24-byte DESede key for the single identifier V2 by XOR-folding the password's UTF-8
 * bytes, then the salt, into a zeroed buffer.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * V2 password scheme, deriving a DESede key from the password and salt.
 *
 */
@ThreadSafe
final class V2PasswordScheme extends AbstractPasswordScheme {

    private static final String IDENTIFIER = "V2";

    /**
     * Constructor.
     * @throws NoSuchAlgorithmException if DESede is unavailable
     */
    V2PasswordScheme() throws NoSuchAlgorithmException {
        super("DESede");
    }

    @Override
    protected KeySpec createKeySpec(String identifier, byte[] salt, String passwordString) {
        // DESedeKeySpec requires at least 24 bytes, so this array always meets its length rule.
        byte[] key = new byte[24];

        final byte[] pwBytes = CharsetUtils.stringToBytesUTF8(passwordString);
        foldIn(key, pwBytes);
        foldIn(key, salt);

        try {
            return new DESedeKeySpec(key);
        } catch (InvalidKeyException ex) {
            throw new AssertionError("Invalid Key", ex);
        }
    }

    /**
     * XORs the input into the accumulator cyclically, so input byte 24 lands on index 0 again and
     * a 30-byte password affects indices 0 to 5 twice. Each call restarts at index 0, so the
     * salt's first byte combines with index 0 of what the password already folded in.
     */
    private static void foldIn(byte[] accumulator, byte[] input) {
        int j = 0;
        for (byte b : input) {
            accumulator[j] ^= b;
            j++;
            if (j >= accumulator.length) {
                j = 0;
            }
        }
    }


    @Override
    public boolean recognisesIdentifier(String schemeIdentifier) {
        return IDENTIFIER.equals(schemeIdentifier);
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }
}
