/*
 * Holds the global permissions granted to a session as an immutable enum set, returned unchanged
 * by its getter.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import net.jcip.annotations.Immutable;

/**
 * The global permissions a session has.
 */
@Immutable
public final class GlobalPermissionsSet {

    private final ImmutableEnumSet<GlobalPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public GlobalPermissionsSet(ImmutableEnumSet<GlobalPermission> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return the permissions
     */
    public ImmutableEnumSet<GlobalPermission> getPermissions() {
        // Returns the same set instance that was passed to the constructor, with no copy made.
        return permissions;
    }

    @Override
    public String toString() {
        // The set's own toString follows the class name directly, with no separator added here.
        return "GlobalPermissionsSet" + permissions;
    }
}
