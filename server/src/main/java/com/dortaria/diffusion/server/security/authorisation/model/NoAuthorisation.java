/*
 * Grants every access check for any caller, path or selector, yet returns an empty permission set
 * from both set queries. Code that reads the sets therefore sees nothing granted even though every
 * check passes. AccessControl uses this implementation until injectAuthorisation replaces it.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Permits all access.
 */
public class NoAuthorisation implements Authorisation {

    @Override
    public boolean hasGlobalAccess(AuthenticatedPrincipal caller, ImmutableEnumSet<GlobalPermission> requiredPermissions) {
        return true;
    }

    @Override
    public boolean hasPathAccess(AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions, String path) {
        return true;
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(AuthenticatedPrincipal caller, String path) {
        return ImmutableEnumSet.empty();
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(AuthenticatedPrincipal caller) {
        return ImmutableEnumSet.empty();
    }

    @Override
    public boolean hasSelectorAccess(AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions, InternalTopicSelector selector) {
        return true;
    }
}
