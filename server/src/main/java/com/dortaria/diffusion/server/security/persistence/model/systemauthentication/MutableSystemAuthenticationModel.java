package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;

import java.util.Set;

/**
 * A system authentication model that commands change.
 */
public interface MutableSystemAuthenticationModel extends MutableModel<SystemAuthenticationModel> {

    /**
     * @param principal the name
     * @param password the clear password
     * @param roles the roles
     * @param lock the locking principal, or {@code null}
     * @return the principal added
     * @throws DuplicateKeyException if the principal exists
     */
    Principal addPrincipal(String principal, String password, Set<String> roles, String lock)
        throws DuplicateKeyException;

    /**
     * @param principal the name
     * @param password the password hash
     * @param roles the roles
     * @param lock the locking principal, or {@code null}
     * @return the principal added
     * @throws DuplicateKeyException if the principal exists
     */
    Principal addPrincipalEncrypted(String principal, String password, Set<String> roles, String lock)
        throws DuplicateKeyException;

    /**
     * @param principal the name
     * @param password the new clear password
     * @return the changed principal
     * @throws UnknownKeyException if there is no such principal
     */
    Principal setPassword(String principal, String password) throws UnknownKeyException;

    /**
     * @param principal the name
     * @param password a clear password
     * @return whether it is the principal's password
     * @throws UnknownKeyException if there is no such principal
     */
    boolean checkPassword(String principal, String password) throws UnknownKeyException;

    /**
     * @param principal the name
     * @param roles the roles
     * @throws UnknownKeyException if there is no such principal
     */
    void assignRoles(String principal, Set<String> roles) throws UnknownKeyException;

    /**
     * @param principal the name
     * @throws UnknownKeyException if there is no such principal
     */
    void removePrincipal(String principal) throws UnknownKeyException;

    /** @param roles the roles of anonymous sessions */
    void allowAnonymousConnections(Set<String> roles);

    /** Denies anonymous sessions. */
    void denyAnonymousConnections();

    /** Leaves anonymous sessions to other authenticators. */
    void abstainAnonymousConnections();

    /** @param propertyName a property @param propertyValues the values a client may propose */
    void trustClientProposedPropertyIn(String propertyName, Set<String> propertyValues);

    /** @param propertyName a property @param regexValue the pattern proposed values must match */
    void trustClientProposedPropertyMatches(String propertyName, String regexValue);

    /** @param propertyName a property clients may no longer propose */
    void ignoreClientProposedProperty(String propertyName);
}
