package com.dortaria.diffusion.security.persistence.dsl;

import java.util.Set;

/**
 * Receives the commands of a system authentication store script.
 */
public interface SystemAuthenticationCommandProcessor extends CommandProcessor {

    /**
     * @param principal the principal
     * @param password its clear password
     * @param roles its roles
     * @param lock the principal that alone may change it, or {@code null}
     * @return the result
     */
    CommandResult addPrincipal(String principal, String password, Set<String> roles, String lock);

    /**
     * @param principal the principal
     * @param password its password hash
     * @param roles its roles
     * @param lock the principal that alone may change it, or {@code null}
     * @return the result
     */
    CommandResult addPrincipalEncrypted(String principal, String password, Set<String> roles, String lock);

    /** @param principal the principal @param password its new clear password @return the result */
    CommandResult setPassword(String principal, String password);

    /** @param principal the principal @param password a clear password to verify @return the result */
    CommandResult verifyPassword(String principal, String password);

    /** @param principal the principal @param roles its roles @return the result */
    CommandResult assignRoles(String principal, Set<String> roles);

    /** @param principal the principal to remove @return the result */
    CommandResult removePrincipal(String principal);

    /** @param roles the roles of anonymous sessions @return the result */
    CommandResult allowAnonymousConnections(Set<String> roles);

    /** @return the result */
    CommandResult denyAnonymousConnections();

    /** @return the result */
    CommandResult abstainAnonymousConnections();

    /**
     * @param propertyName a session property
     * @param propertyValues the values a client may propose
     * @return the result
     */
    CommandResult trustClientProposedPropertyIn(String propertyName, Set<String> propertyValues);

    /**
     * @param propertyName a session property
     * @param regexValue the pattern that proposed values must match
     * @return the result
     */
    CommandResult trustClientProposedPropertyMatches(String propertyName, String regexValue);

    /** @param propertyName a session property a client may no longer propose @return the result */
    CommandResult ignoreClientProposedProperty(String propertyName);
}
