package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * A hashed password, as created by a {@link PasswordSchemes}.
 *
 */
public interface PasswordHash {

    /**
     * Check for a submitted password String.
     *
     * @param passwordString
     *            the password String
     * @return <code>true</code> iff the password is the same as the one that
     *         this {@link PasswordHash} was created from
     */
    boolean checkPassword(String passwordString);


    /**
     * @return String form in internal format
     */
    String asString();


    /**
     * @return whether the {@link PasswordScheme} used by this {@link PasswordHash}
     * is deprecated.
     */
    boolean isDeprecated();
}
