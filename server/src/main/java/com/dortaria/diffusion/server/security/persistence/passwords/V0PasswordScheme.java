/*
 * Stores a password as its UTF-8 bytes, with an empty salt, under the identifier V0.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * V0 password hashing "scheme". Stores the password with no protection.
 *
 */
@Immutable
final class V0PasswordScheme implements PasswordScheme {

    private static final String IDENTIFIER = "V0";
    private static final byte[] SALT = new byte[0];


    @Override
    public byte[] generateSalt() {
        // The same zero-length array is returned each time; PasswordHashImpl copies it on
        // construction.
        return SALT;
    }


    @Override
    public byte[] hashPassword(String identifier, byte[] salt, String passwordString) {
        // The identifier and salt are ignored, so checking a password compares its UTF-8 bytes
        // directly.
        return CharsetUtils.stringToBytesUTF8(passwordString);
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
