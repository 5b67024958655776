package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import java.util.Set;

/**
 * Receives the commands of a security store script.
 */
public interface SecurityCommandProcessor extends CommandProcessor {

    /** @param roles the roles of anonymous sessions @return the result */
    CommandResult setRolesForAnonymousSessions(Set<String> roles);

    /** @param roles the roles of named sessions @return the result */
    CommandResult setRolesForNamedSessions(Set<String> roles);

    /**
     * @param role a role
     * @param permissions its global permissions
     * @return the result
     */
    CommandResult setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions);

    /**
     * @param role a role
     * @param lockingPrincipal the principal that alone may change the role
     * @return the result
     */
    CommandResult setLockingPrincipalForRole(String role, String lockingPrincipal);

    /**
     * @param role a role
     * @param permissions its default path permissions
     * @return the result
     */
    CommandResult setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions);

    /**
     * @param role a role
     * @param path a path
     * @param permissions its permissions for the path
     * @return the result
     */
    CommandResult setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions);

    /**
     * @param role a role
     * @param path a path
     * @return the result
     */
    CommandResult removePathPermissions(String role, String path);

    /**
     * @param role a role
     * @param includedRoles the roles it includes
     * @return the result
     */
    CommandResult setRoleIncludes(String role, Set<String> includedRoles);

    /** @param path a path to isolate @return the result */
    CommandResult isolatePath(String path);

    /** @param path a path to stop isolating @return the result */
    CommandResult deisolatePath(String path);

    /** @param version the language version of the script @return the result */
    CommandResult setLanguageVersion(SecurityLanguageVersion version);
}
