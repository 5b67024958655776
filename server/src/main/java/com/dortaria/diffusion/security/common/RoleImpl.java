package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A role of the security store, as reported to a client.
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role {

    private final String name;
    private final ImmutableEnumSet<GlobalPermission> globalPermissions;
    private final ImmutableEnumSet<PathPermission> defaultPathPermissions;
    private final Map<String, ImmutableEnumSet<PathPermission>> pathPermissions;
    private final Set<String> includedRoles;
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the role name
     * @param globalPermissions the global permissions
     * @param defaultPathPermissions the default path permissions
     * @param pathPermissions the path permissions by path
     * @param includedRoles the roles the role includes
     * @param lockingPrincipal the principal that alone may change the role, if any
     */
    public RoleImpl(String name, ImmutableEnumSet<GlobalPermission> globalPermissions, ImmutableEnumSet<PathPermission> defaultPathPermissions, Map<String, ImmutableEnumSet<PathPermission>> pathPermissions, Set<String> includedRoles, String lockingPrincipal) {
        this.name = name;
        this.globalPermissions = globalPermissions;
        this.defaultPathPermissions = defaultPathPermissions;
        this.pathPermissions = pathPermissions;
        this.includedRoles = includedRoles;
        this.lockingPrincipal = lockingPrincipal;
    }

    /**
     * @return the role name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the global permissions
     */
    public ImmutableEnumSet<GlobalPermission> getGlobalPermissions() {
        return globalPermissions;
    }

    /**
     * @return the default path permissions
     */
    public ImmutableEnumSet<PathPermission> getDefaultPathPermissions() {
        return defaultPathPermissions;
    }

    /**
     * @return the path permissions by path
     */
    public Map<String, ImmutableEnumSet<PathPermission>> getPathPermissions() {
        return pathPermissions;
    }

    /**
     * @return the roles the role includes
     */
    public Set<String> getIncludedRoles() {
        return includedRoles;
    }

    /**
     * @return the principal that alone may change the role, if any
     */
    public String getLockingPrincipal() {
        return lockingPrincipal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RoleImpl)) {
            return false;
        }
        final RoleImpl other = (RoleImpl) o;
        return Objects.equals(name, other.name) &&
            Objects.equals(globalPermissions, other.globalPermissions) &&
            Objects.equals(defaultPathPermissions, other.defaultPathPermissions) &&
            Objects.equals(pathPermissions, other.pathPermissions) &&
            Objects.equals(includedRoles, other.includedRoles) &&
            Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, globalPermissions, defaultPathPermissions, pathPermissions, includedRoles, lockingPrincipal);
    }

    @Override
    public String toString() {
        return "RoleImpl[" + name + ", " + globalPermissions + ", " + defaultPathPermissions + ", " + pathPermissions + ", " + includedRoles + ", " + lockingPrincipal + "]";
    }
}
