package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A principal name with its assigned roles, compared by value.
 */
@Immutable
public final class AuthenticatedPrincipalImpl implements AuthenticatedPrincipal {

    /**
     * The principal of code that runs on behalf of no session. Checked by
     * identity: authorisation treats it as the server itself.
     */
    public static final AuthenticatedPrincipal NO_AUTHENTICATED_PRINCIPAL =
        new AuthenticatedPrincipalImpl("", ImmutableSet.empty());

    private final String principal;
    private final Set<String> assignedRoles;

    /**
     * Constructor.
     *
     * @param principal the principal name
     * @param assignedRoles the roles assigned to the principal
     */
    public AuthenticatedPrincipalImpl(String principal, Set<String> assignedRoles) {
        this.principal = principal;
        this.assignedRoles = ImmutableSet.from(assignedRoles);
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return assignedRoles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthenticatedPrincipalImpl)) {
            return false;
        }
        final AuthenticatedPrincipalImpl other = (AuthenticatedPrincipalImpl) o;
        return principal.equals(other.principal) && assignedRoles.equals(other.assignedRoles);
    }

    @Override
    public int hashCode() {
        return 31 * principal.hashCode() + assignedRoles.hashCode();
    }

    @Override
    public String toString() {
        return "'" + principal + "' " + assignedRoles;
    }
}
