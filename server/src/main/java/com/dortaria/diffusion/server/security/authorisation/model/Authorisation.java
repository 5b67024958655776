package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Provides information used by access control. This
 * can come from the security store, or any other
 * location.
 */
public interface Authorisation {

    /**
     * Query existence of global permissions for a given caller.
     *
     * @param caller the caller
     * @param requiredPermissions the required permissions
     * @return true if all permissions are found for the caller
     */
    boolean hasGlobalAccess(final AuthenticatedPrincipal caller, ImmutableEnumSet<GlobalPermission> requiredPermissions);


    /**
     * Query the existence and control of a required permission for a given caller.
     *
     * @param caller the caller
     * @param requiredPermissions the required permissions
     * @param path the path
     * @return true if all permissions are found for the caller.
     */
    boolean hasPathAccess(final AuthenticatedPrincipal caller, ImmutableEnumSet<PathPermission> requiredPermissions, final String path);

    /**
     * Query the existence and control of permissions for a given caller and path.
     *
     * @param caller the caller
     * @param path the path
     * @return the path permissions for the given caller and path
     */
    ImmutableEnumSet<PathPermission> pathPermissions(final AuthenticatedPrincipal caller, final String path);

    /**
     * Query the existence and control of permissions for a given caller.
     *
     * @param caller the caller
     * @return the global permissions for the given caller
     */
    ImmutableEnumSet<GlobalPermission> globalPermissions(final AuthenticatedPrincipal caller);


    /**
     * Whether the caller holds the permissions for every path the selector selects.
     *
     * @param caller the caller
     * @param requiredPermissions the required permissions
     * @param selector the selector
     * @return true if the caller has access
     */
    boolean hasSelectorAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector);
}
