package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;

import java.util.Set;

/**
 * A security model that commands change.
 */
public interface MutableSecurityModel extends MutableModel<SecurityModel> {

    /** @param roles the roles of anonymous sessions */
    void setRolesForAnonymousSessions(Set<String> roles);

    /** @param roles the roles of named sessions */
    void setRolesForNamedSessions(Set<String> roles);

    /** @param role a role @param permissions its global permissions */
    void setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions);

    /** @param role a role @param permissions its default path permissions */
    void setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions);

    /** @param role a role @param path a path @param permissions its permissions for the path */
    void setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions);

    /** @param path a path to isolate */
    void isolatePath(String path);

    /** @param path a path to stop isolating */
    void deisolatePath(String path);

    /**
     * @param role a role
     * @param includedRoles the roles it includes
     * @throws CycleException if the role would include itself
     */
    void setRoleIncludes(String role, Set<String> includedRoles) throws CycleException;

    /** @param role a role @param path a path whose permissions are removed */
    void removePathPermissions(String role, String path);

    /** @param role a role @param lockingPrincipal the principal that alone may change it */
    void setLockingPrincipalForRole(String role, String lockingPrincipal);

    /** @param version the language version of the script being applied */
    void setSourceLanguageVersion(SecurityLanguageVersion version);
}
