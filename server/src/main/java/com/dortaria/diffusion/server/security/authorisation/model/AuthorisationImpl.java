/*
 * Answers access questions from the role-keyed permission indexes supplied at construction,
 * combining permissions across all of a caller's assigned roles. The checks work on the bit form
 * of a permission set from asLong: each role clears the bits it grants from a wanted mask, and
 * access holds once no bits remain. Every check first lets the NO_AUTHENTICATED_PRINCIPAL sentinel
 * through, whereas the set queries simply read that caller's roles. Path lookups use the canonical
 * form of the path.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.EnumSet;

/**
 * Implements the system runtime authorisation.
 */
public final class AuthorisationImpl implements Authorisation {
    private final PermissionIndexes permissionIndexes;

    AuthorisationImpl(PermissionIndexes permissionIndexes) {
        this.permissionIndexes = permissionIndexes;
    }

    @Override
    public boolean hasGlobalAccess(
            final AuthenticatedPrincipal caller, ImmutableEnumSet<GlobalPermission> requiredPermissions) {
        // The index is requested from permissionIndexes on every call rather than kept from the
        // constructor.
        return isInternal(caller) || hasAccess(permissionIndexes.getGlobalPermissionIndex(),
            caller, requiredPermissions);
    }

    @Override
    public boolean hasPathAccess(final AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions, final String path) {
        return isInternal(caller) ||
                hasAccess(permissionIndexes.getPathPermissionIndex(), caller, requiredPermissions, path);
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(final AuthenticatedPrincipal caller, final String path) {
        EnumSet<PathPermission> result = EnumSet.noneOf(PathPermission.class);
        final PermissionIndexes.PathPermissionIndex index = permissionIndexes.getPathPermissionIndex();
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        // The result is the union of what each role holds on the canonical path, so a caller with
        // no roles gets an empty set.
        for (String role : caller.getAssignedRoles()) {
            result.addAll(index.get(role, canonical));
        }
        return ImmutableEnumSet.from(result);
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(final AuthenticatedPrincipal caller) {
        EnumSet<GlobalPermission> result = EnumSet.noneOf(GlobalPermission.class);
        final PermissionIndexes.GlobalPermissionIndex index = permissionIndexes.getGlobalPermissionIndex();
        for (String role : caller.getAssignedRoles()) {
            result.addAll(index.get(role));
        }
        return ImmutableEnumSet.from(result);
    }

    @Override
    public boolean hasSelectorAccess(final AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions, final InternalTopicSelector selector) {
        if (isInternal(caller)) {
            return true;
        }
        // Unlike hasAccess, there is no early return for an empty requirement, but the final
        // comparison still grants it. A non-empty requirement from a caller with no roles ends
        // false.
        long wanted = requiredPermissions.asLong();
        final PermissionIndexes.PathPermissionIndex index = permissionIndexes.getPathPermissionIndex();
        for (String role : caller.getAssignedRoles()) {
            wanted &= ~index.select(role, selector).asLong();
            if (wanted == 0) {
                return true;
            }
        }
        return wanted == 0;
    }

    /**
     * This is an identity comparison, so only the sentinel instance itself counts as internal.
     */
    private static boolean isInternal(AuthenticatedPrincipal caller) {
        return caller == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
    }

    private static boolean hasAccess(
            PermissionIndexes.GlobalPermissionIndex index,
            final AuthenticatedPrincipal caller,
            ImmutableEnumSet<GlobalPermission> requiredPermissions) {
        // For example, required bits 0b11 with a first role granting 0b01 leave 0b10, and a second
        // role granting 0b10 leaves 0, so access is granted. The loop stops at the first role that
        // completes coverage, and bits left after the last role mean denial. An empty requirement
        // is granted before any role is read.
        long wanted = requiredPermissions.asLong();
        if (wanted == 0) {
            return true;
        }

        for (String r : caller.getAssignedRoles()) {
            wanted &= ~index.get(r).asLong();
            if (wanted == 0) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasAccess(
            PermissionIndexes.PathPermissionIndex index,
            final AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions,
            final String path) {
        long wanted = requiredPermissions.asLong();
        if (wanted == 0) {
            return true;
        }

        // The path is canonicalised once, before the loop, so every role is looked up under the
        // same key.
        String canonical = TopicPathUtilities.canonicalisePath(path);
        for (String r : caller.getAssignedRoles()) {
            wanted &= ~index.get(r, canonical).asLong();
            if (wanted == 0) {
                return true;
            }
        }

        return false;
    }
}
