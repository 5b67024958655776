package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A principal of the system authentication store, as reported to a client.
 */
@Immutable
public final class SystemPrincipalImpl implements SystemAuthenticationControl.SystemPrincipal {

    private final String name;
    private final Set<String> assignedRoles;
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the principal name
     * @param assignedRoles the roles of the principal
     * @param lockingPrincipal the principal that alone may change this one, if any
     */
    public SystemPrincipalImpl(String name, Set<String> assignedRoles, String lockingPrincipal) {
        this.name = name;
        this.assignedRoles = assignedRoles;
        this.lockingPrincipal = lockingPrincipal;
    }

    /**
     * @return the principal name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the roles of the principal
     */
    public Set<String> getAssignedRoles() {
        return assignedRoles;
    }

    /**
     * @return the principal that alone may change this one, if any
     */
    public String getLockingPrincipal() {
        return lockingPrincipal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SystemPrincipalImpl)) {
            return false;
        }
        final SystemPrincipalImpl other = (SystemPrincipalImpl) o;
        return Objects.equals(name, other.name) &&
            Objects.equals(assignedRoles, other.assignedRoles) &&
            Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, assignedRoles, lockingPrincipal);
    }

    @Override
    public String toString() {
        return "SystemPrincipalImpl[" + name + ", " + assignedRoles + ", " + lockingPrincipal + "]";
    }
}
