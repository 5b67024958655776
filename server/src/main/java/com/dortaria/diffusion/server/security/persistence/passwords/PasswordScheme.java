package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * A password hashing scheme.
 *
 */
interface PasswordScheme {

    /**
     * @param identifier the internal representation of a scheme that may
     *      be used by {@link #hashPassword(String, byte[], String)}
     *
     * @return Whether this scheme can hash using <code>identifier</code>.
     */
    boolean recognisesIdentifier(String identifier);


    /**
     * Generate a salt for hashing.
     *
     * @return a byte array of data to use as a salt
     */
    byte[] generateSalt();


    /**
     * @return whether this scheme is deprecated.
     */
    boolean isDeprecated();


    /**
     *
     * @param identifier the internal representation of a scheme in the style of
     *      {@link #recognisesIdentifier(String)}. Which scheme and which parameters
     *      to use (if any) to perform the hashing.
     * @param salt the seasoning for the hash
     * @param passwordString the raw String to hash
     *
     * @return the hashed passphrase
     */
    byte[] hashPassword(String identifier, byte[] salt, String passwordString);
}
