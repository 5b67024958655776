/*
 * Holds the editable system authentication configuration: an insertion-ordered map from principal
 * name to a principal carrying password hash, roles and optional lock, the action and roles for
 * anonymous connections, and validators for client-proposed properties. Principals are treated as
 * values: each change builds a fresh PrincipalImpl that carries over the fields not being changed
 * and puts it under the same key. Every change to an existing principal first passes
 * checkCallerMatchesLock, so a locked principal can be changed only by its locking principal or
 * outside any authenticated session. toReadOnlyModel hands the current state to
 * SystemAuthenticationModelImpl.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Default implementation of a {@link MutableSystemAuthenticationModel} backed by a LinkedHashMap
 *
 */
@NotThreadSafe
public final class MutableSystemAuthenticationModelImpl
    implements
    MutableSystemAuthenticationModel {

    /**
     * Principals with explicitly assigned passwords for authentication
     */
    private final Map<String, Principal> thePrincipals;
    /**
     * Action to perform for anonymous connections
     */
    private SystemAuthenticationControl.AnonymousConnectionAction theAnonymousAction;
    /**
     * Roles to assign to anonymous connections
     */
    private Set<String> theAnonymousRoles;
    /**
     * Password schemes for password encryption
     */
    private final PasswordSchemes thePasswordSchemes;

    /**
     * Validators for client-proposed properties, keyed by property name; the trust and ignore
     * methods change its contents while the field itself stays the same object.
     */
    private final PropertyValidationImpl thePropertyValidation;

    /**
     * Constructor
     *
     * @param passwordSchemes The password scheme
     */
    public MutableSystemAuthenticationModelImpl(PasswordSchemes passwordSchemes) {
        // Starts with no principals, anonymous connections denied with no roles, and no property
        // validators.
        thePrincipals = new LinkedHashMap<>();
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.DENY;
        theAnonymousRoles = Collections.emptySet();
        thePasswordSchemes = passwordSchemes;
        thePropertyValidation = new PropertyValidationImpl(new HashMap<>());
    }

    /**
     * Constructor
     *
     * @param from            An instance of {@link SystemAuthenticationModel} to copy from
     * @param passwordSchemes The password scheme
     */
    public MutableSystemAuthenticationModelImpl(SystemAuthenticationModel from, PasswordSchemes passwordSchemes) {
        // Copies the source's principals in the source's iteration order, so later additions here
        // do not touch the source's map.
        thePrincipals = new LinkedHashMap<>(from.getPrincipals());
        theAnonymousAction = from.getAnonymousAction();
        theAnonymousRoles = from.getRolesForAnonymousSessions();
        thePasswordSchemes = passwordSchemes;
        // The source's property validation must be a PropertyValidationImpl, otherwise this cast
        // throws ClassCastException; its validators go into a new HashMap.
        thePropertyValidation = new PropertyValidationImpl(
            new HashMap<>(((PropertyValidationImpl)from.getPropertyValidation()).getValidators()));
    }

    /**
     * A null name throws NullPointerException and an existing name throws DuplicateKeyException
     * before any hashing, so a rejected call leaves the map unchanged. The plain password is
     * hashed by the password schemes. No lock check is made because no principal of that name
     * exists yet.
     */
    @Override
    public Principal addPrincipal(
        String principal,
        String password,
        Set<String> roles,
        String lock) throws DuplicateKeyException {

        if (thePrincipals.containsKey(Objects.requireNonNull(principal))) {
            throw new DuplicateKeyException("principal", principal);
        }
        final Principal newPrincipal =
            new PrincipalImpl(
                principal,
                thePasswordSchemes.hashPassword(password),
                roles,
                lock);
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    /**
     * Same checks as addPrincipal, but the password arrives already in stored form and is parsed
     * by the password schemes rather than hashed.
     */
    @Override
    public Principal addPrincipalEncrypted(
        String principal,
        String password,
        Set<String> roles,
        String lock) throws DuplicateKeyException, IllegalArgumentException {

        if (thePrincipals.containsKey(Objects.requireNonNull(principal))) {
            throw new DuplicateKeyException("principal", principal);
        }

        final Principal newPrincipal =
            new PrincipalImpl(
                principal,
                thePasswordSchemes.parsePassword(password),
                roles,
                lock);
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    /**
     * Order is lookup, then lock check, then rebuild, so an unknown or locked principal leaves the
     * map untouched. The replacement keeps the old roles and lock. Putting it under an existing
     * key keeps the principal's original position in the LinkedHashMap.
     */
    @Override
    public Principal setPassword(
        String principal,
        String password) throws UnknownKeyException, NullPointerException {

        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }

        checkCallerMatchesLock(currentPrincipal);

        final Principal newPrincipal =
            new PrincipalImpl(
                principal,
                thePasswordSchemes.hashPassword(password),
                currentPrincipal.getRoles(),
                currentPrincipal.getLockingPrincipal().orElse(null));
        thePrincipals.put(principal, newPrincipal);
        return newPrincipal;
    }

    /**
     * Only reads, so no lock check is made. An unknown name throws UnknownKeyException rather than
     * returning false. A null password throws NullPointerException.
     */
    @Override
    public boolean checkPassword(
        String principal,
        String password) throws UnknownKeyException, NullPointerException {

        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }
        return currentPrincipal
            .getPasswordHash()
            .checkPassword(Objects.requireNonNull(password));
    }

    /**
     * Works like setPassword but keeps the stored hash and lock and replaces only the roles, and
     * it returns nothing.
     */
    @Override
    public void assignRoles(
        String principal,
        Set<String> roles) throws UnknownKeyException, NullPointerException {

        final Principal currentPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (currentPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }

        checkCallerMatchesLock(currentPrincipal);

        final Principal newPrincipal =
            new PrincipalImpl(
                principal,
                currentPrincipal.getPasswordHash(),
                roles,
                currentPrincipal.getLockingPrincipal().orElse(null));
        thePrincipals.put(principal, newPrincipal);
    }

    @Override
    public void removePrincipal(String principal) throws UnknownKeyException, NullPointerException {
        final Principal removalPrincipal = thePrincipals.get(Objects.requireNonNull(principal));
        if (removalPrincipal == null) {
            throw new UnknownKeyException("principal", principal);
        }

        // The lock is checked before removal, so a refused caller leaves the principal in place.
        checkCallerMatchesLock(removalPrincipal);
        thePrincipals.remove(principal);
    }

    /**
     * Sets both fields together. Deny and abstain clear the roles again, so roles apply only while
     * the action is ALLOW.
     */
    @Override
    public void allowAnonymousConnections(Set<String> roles) {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.ALLOW;
        theAnonymousRoles = ImmutableSet.from(Objects.requireNonNull(roles));
    }

    @Override
    public void denyAnonymousConnections() {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.DENY;
        // Clearing the roles stops roles from an earlier allow from carrying over.
        theAnonymousRoles = Collections.emptySet();
    }

    @Override
    public void abstainAnonymousConnections() {
        theAnonymousAction = SystemAuthenticationControl.AnonymousConnectionAction.ABSTAIN;
        theAnonymousRoles = Collections.emptySet();
    }

    /**
     * Accepts the named property only when its value is one of the given set; null arguments throw
     * NullPointerException.
     */
    @Override
    public void trustClientProposedPropertyIn(String propertyName, Set<String> propertyValues) {
        thePropertyValidation.putSetValidator(
            Objects.requireNonNull(propertyName),
            Objects.requireNonNull(propertyValues));
    }

    /**
     * Accepts the named property only when its value matches the given regular expression.
     */
    @Override
    public void trustClientProposedPropertyMatches(String propertyName, String regexValue) {
        thePropertyValidation.putRegexValidator(
            Objects.requireNonNull(propertyName),
            Objects.requireNonNull(regexValue));
    }

    /**
     * Drops any validator held for the property.
     */
    @Override
    public void ignoreClientProposedProperty(String propertyName) {
        thePropertyValidation.removeValidator(Objects.requireNonNull(propertyName));
    }

    /**
     * Passes the current principals, anonymous action, anonymous roles and property validation to
     * a SystemAuthenticationModelImpl.
     */
    @Override
    public SystemAuthenticationModel toReadOnlyModel() {
        return new SystemAuthenticationModelImpl(
            thePrincipals,
            theAnonymousAction,
            theAnonymousRoles,
            thePropertyValidation);
    }

    /**
     * Returns without effect when the principal has no lock, when there is no authenticated
     * caller, or when the caller's name equals the lock. Otherwise it throws SecurityException
     * naming the principal, the lock and the caller. Example: principal 'ops' locked by 'admin'
     * and changed from a session of 'alice' throws. The same change from 'admin' returns normally.
     */
    private static void checkCallerMatchesLock(Principal principal) {
        principal.getLockingPrincipal().ifPresent(lockingPrincipal -> {
            final AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
            // If we're not within an authenticated session then the calling principal is
            // NO_AUTHENTICATED_PRINCIPAL, in which case we're okay to modify the principal.
            if (caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL
                && !caller.getPrincipal().equals(lockingPrincipal)) {
                throw new SecurityException("The principal '"
                    + principal.getName() + '\''
                    + " is locked by the principal '"
                    + lockingPrincipal + '\''
                    + " and cannot be modified by the calling principal '"
                    + caller.getPrincipal() + '\'');
            }
        });
    }
}
