package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The content of the security store, as reported to a client.
 */
@Immutable
public final class SecurityConfigurationImpl implements SecurityControl.SecurityConfiguration {

    private final Set<String> rolesForAnonymousSessions;
    private final Set<String> rolesForNamedSessions;
    private final List<SecurityControl.Role> roles;
    private final Set<String> isolatedPaths;

    /**
     * Constructor.
     *
     * @param rolesForAnonymousSessions the roles of anonymous sessions
     * @param rolesForNamedSessions the roles of named sessions
     * @param roles the roles
     * @param isolatedPaths the isolated paths
     */
    public SecurityConfigurationImpl(Set<String> rolesForAnonymousSessions, Set<String> rolesForNamedSessions, List<SecurityControl.Role> roles, Set<String> isolatedPaths) {
        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.rolesForNamedSessions = rolesForNamedSessions;
        this.roles = roles;
        this.isolatedPaths = isolatedPaths;
    }

    /**
     * @return the roles of anonymous sessions
     */
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    /**
     * @return the roles of named sessions
     */
    public Set<String> getRolesForNamedSessions() {
        return rolesForNamedSessions;
    }

    /**
     * @return the roles
     */
    public List<SecurityControl.Role> getRoles() {
        return roles;
    }

    /**
     * @return the isolated paths
     */
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecurityConfigurationImpl)) {
            return false;
        }
        final SecurityConfigurationImpl other = (SecurityConfigurationImpl) o;
        return Objects.equals(rolesForAnonymousSessions, other.rolesForAnonymousSessions) &&
            Objects.equals(rolesForNamedSessions, other.rolesForNamedSessions) &&
            Objects.equals(roles, other.roles) &&
            Objects.equals(isolatedPaths, other.isolatedPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolesForAnonymousSessions, rolesForNamedSessions, roles, isolatedPaths);
    }

    @Override
    public String toString() {
        return "SecurityConfigurationImpl[" + rolesForAnonymousSessions + ", " + rolesForNamedSessions + ", " + roles + ", " + isolatedPaths + "]";
    }
}
