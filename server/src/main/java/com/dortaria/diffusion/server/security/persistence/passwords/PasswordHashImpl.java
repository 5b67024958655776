/*
 * Binds a stored password hash to the scheme, identifier and salt that produced it, so a submitted
 * password can be rehashed the same way and compared. asString renders the identifier, salt and
 * hash as a colon-separated string that PasswordSchemesImpl.parsePassword reads back.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import net.jcip.annotations.Immutable;

/**
 * A hashed password together with the scheme, scheme identifier and salt used
 * to create it.
 *
 */
@Immutable
@SuppressWarnings("checkstyle:redundantmodifier")
final class PasswordHashImpl implements PasswordHash {

    private final PasswordScheme theScheme;
    private final String theSchemeIdentifier;
    private final byte[] theSalt;
    private final byte[] theHashedPassword;

    /**
     * Constructor.
     *
     * @param scheme
     *            the {@link PasswordScheme} used to create the hash
     * @param schemeIdentifier String identifying how the password was hashed
     * @param salt hashing salt
     * @param hashedPassword the hashed password
     */
    PasswordHashImpl(PasswordScheme scheme, String schemeIdentifier, byte[] salt, byte[] hashedPassword) {
        this.theScheme = scheme;
        this.theSchemeIdentifier = schemeIdentifier;
        // Both arrays are copied, so later changes to the caller's arrays cannot alter this hash.
        this.theSalt = Arrays.copyOf(salt, salt.length);
        this.theHashedPassword = Arrays.copyOf(hashedPassword, hashedPassword.length);
    }

    @Override
    public boolean checkPassword(String passwordString) {
        // Rehashes the candidate with the stored identifier and salt, then compares using
        // MessageDigest.isEqual, whose running time does not depend on where the arrays first
        // differ.
        return MessageDigest.isEqual(
                theScheme.hashPassword(theSchemeIdentifier, theSalt, passwordString), theHashedPassword);
    }

    @Override
    public boolean isDeprecated() {
        return theScheme.isDeprecated();
    }

    @Override
    public String asString() {
        final StringBuilder sb = new StringBuilder(256);
        // Produces identifier:SALT:HASH with upper-case hex. An empty salt, as V0 produces, gives
        // two adjacent colons, as in V0:: followed by the hash hex.
        sb.append(theSchemeIdentifier)
                .append(':')
                .append(DatatypeConverter.printHexBinary(theSalt))
                .append(':')
                .append(DatatypeConverter.printHexBinary(theHashedPassword));
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(theHashedPassword);
        result = prime * result + Arrays.hashCode(theSalt);
        // The scheme object is left out of hashCode and equals; hashes with the same identifier,
        // salt and hash bytes are equal.
        result = prime * result + theSchemeIdentifier.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PasswordHashImpl other = (PasswordHashImpl) obj;
        return Arrays.equals(theHashedPassword, other.theHashedPassword)
            && Arrays.equals(theSalt, other.theSalt)
            && theSchemeIdentifier.equals(other.theSchemeIdentifier);
    }

    @Override
    public String toString() {
        // The returned string therefore contains the salt and hash hex.
        return asString();
    }
}
