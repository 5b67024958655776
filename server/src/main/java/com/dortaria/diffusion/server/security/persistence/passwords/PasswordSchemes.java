package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * Hashes passwords with the configured scheme and parses stored hashes of
 * every known scheme.
 */
public interface PasswordSchemes {

    /**
     * @param passwordString a clear text password
     * @return its hash in the default scheme, with a new salt
     */
    PasswordHash hashPassword(String passwordString);

    /**
     * @param passwordString a stored hash, as given by {@link PasswordHash#asString()}
     * @return the hash
     * @throws IllegalArgumentException if the text is not a hash of a known scheme
     */
    PasswordHash parsePassword(String passwordString);
}
