package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Map;
import java.util.Set;

/**
 * The roles and permissions of the server.
 */
public interface SecurityModel extends Model {

    /** @return the roles of anonymous sessions */
    Set<String> getDefaultAnonymousRoles();

    /** @return the roles of named sessions */
    Set<String> getDefaultNamedRoles();

    /** @return the global permissions of each role */
    Map<String, ImmutableEnumSet<GlobalPermission>> getGlobalAssignments();

    /** @return the default path permissions of each role */
    Map<String, ImmutableEnumSet<PathPermission>> getDefaultPathAssignments();

    /** @return the path permissions of each role, by path */
    Map<String, Map<String, ImmutableEnumSet<PathPermission>>> getPathAssignments();

    /** @return the isolated paths */
    Set<String> getIsolatedPaths();

    /** @return the role hierarchy */
    RoleHierarchy getRoleHierarchy();

    /** @return the principal that locks each locked role */
    Map<String, String> getRolesToLockingPrincipals();
}
