package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import net.jcip.annotations.Immutable;

/**
 * The path permissions a session has for a path.
 */
@Immutable
public final class PathPermissionsSet {

    private final ImmutableEnumSet<PathPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public PathPermissionsSet(ImmutableEnumSet<PathPermission> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return the permissions
     */
    public ImmutableEnumSet<PathPermission> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "PathPermissionsSet" + permissions;
    }
}
