/*
 * Holds an immutable snapshot of security settings: default roles for anonymous and named
 * sessions, global and path permissions per role, role inclusions, role locks and isolated paths.
 * The constructor copies each map argument into an unmodifiable, insertion-ordered map, and the
 * getters return the stored collections directly. serialise replays the snapshot as security DSL
 * commands through a SecurityDSLWriter in a fixed order. equals and hashCode both use all eight
 * fields, so two models built from equal inputs match.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * All privilege-related information.
 *
 */
@Immutable
public final class SecurityModelImpl implements SecurityModel {

    private final Set<String> theDefaultAnonymousRoles;
    private final Set<String> theDefaultNamedRoles;
    private final Map<String, ImmutableEnumSet<GlobalPermission>> theGlobalAssignments;
    private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultPathAssignments;
    /**
     * Keyed first by role, then by path: serialise passes the outer key as the role and the inner
     * key as the path to setPathPermissions.
     */
    private final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> thePathAssignments;
    private final RoleHierarchy theRoleHierarchy;
    /**
     * Maps each locked role to the principal that locked it; serialise writes one lock command per
     * entry.
     */
    private final Map<String, String> rolesToLockingPrincipals;
    private final Set<String> isolatedPaths;


    /**
     * Constructor.
     *
     * @param defaultAnonymousRoles {@link Set} of default {@link String roles} for anonymous sessions
     * @param defaultNamedRoles {@link Set} of default {@link String roles} for named sessions
     * @param globalAssignments {@link Map} of {@link String roles} to
     *      {@link ImmutableEnumSet} of {@link GlobalPermission}
     * @param defaultPathAssignments {@link Map} of {@link String roles} to {@link ImmutableEnumSet} of
     *      {@link PathPermission}
     * @param pathAssignments nested {@link Map} of {@link String roles} to node path and corresponding
     *      {@link ImmutableEnumSet} of {@link PathPermission}
     * @param roleHierarchy {@link RoleHierarchy}
     * @param rolesToLockingPrincipals map from locked roles back to the principal that locked them
     * @param isolatedPaths the set of isolated paths
     */
    public SecurityModelImpl(
            Set<String> defaultAnonymousRoles,
            Set<String> defaultNamedRoles,
            Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments,
            Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments,
            Map<String, ? extends Supplier<Map<String, ImmutableEnumSet<PathPermission>>>> pathAssignments,
            RoleHierarchy roleHierarchy,
            Map<String, String> rolesToLockingPrincipals,
            Set<String> isolatedPaths) {
        this.theDefaultAnonymousRoles = ImmutableSet.from(defaultAnonymousRoles);
        this.theDefaultNamedRoles = ImmutableSet.from(defaultNamedRoles);
        // The map copies keep the caller's iteration order, and serialise and toString follow that
        // order. A null map argument fails with NullPointerException at its entrySet call, and a
        // null value inside a map makes the collector throw NullPointerException.
        this.theGlobalAssignments = immutableCopyOf(globalAssignments);
        this.theDefaultPathAssignments = immutableCopyOf(defaultPathAssignments);
        // Each role's Supplier is called once, here, and the inner map it returns is stored as
        // returned. The Supplier is not consulted again, so path assignments are fixed as they
        // were at construction.
        this.thePathAssignments = immutableCopyOf(pathAssignments, Supplier::get);
        // The role hierarchy is stored as given, without a copy, and must not be null.
        this.theRoleHierarchy = Objects.requireNonNull(roleHierarchy);
        this.rolesToLockingPrincipals = immutableCopyOf(rolesToLockingPrincipals);
        this.isolatedPaths = ImmutableSet.from(isolatedPaths);
    }

    /**
     * Copies a map with its values unchanged by passing the identity function to the two-argument
     * form.
     */
    private static <K, V> Map<K, V> immutableCopyOf(Map<K, V> original) {
        return immutableCopyOf(original, Function.identity());
    }

    /**
     * Streams the entries into a LinkedHashMap sized to the source, applying transformValue to
     * each value, and wraps the result as unmodifiable. The copy keeps the source's iteration
     * order: a source iterated as admin then guest yields a copy iterated as admin then guest.
     */
    private static <K, V, W> Map<K, W> immutableCopyOf(Map<K, V> original, Function<V, W> transformValue) {
        return Collections.unmodifiableMap(
                original.entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> transformValue.apply(e.getValue()),
                                (v1, v2) -> {
                                    // Runs only when two entries share a key; keys from a single
                                    // Map are already distinct, so this is not expected to fire.
                                    throw new IllegalStateException();
                                },
                                () -> new LinkedHashMap<>(original.size()))));
    }

    @Override
    public void serialise(CommandWriter writer) {
        // Wraps the command writer for this call only; nothing from the writer is kept in the
        // model.
        SecurityDSLWriter dslWriter = new SecurityDSLWriter(writer);
        // The language version is set before any other command, so it precedes every command this
        // method writes.
        dslWriter.setLanguageVersion(SecurityLanguageVersion.SECURITY_LANGUAGE_V2);
        dslWriter.setRolesForAnonymousSessions(theDefaultAnonymousRoles);
        dslWriter.setRolesForNamedSessions(theDefaultNamedRoles);

        // One permissions command per role with global permissions, in the copy's insertion order.
        for (Map.Entry<String, ImmutableEnumSet<GlobalPermission>> entry : theGlobalAssignments.entrySet()) {
            dslWriter.setPermissions(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, ImmutableEnumSet<PathPermission>> entry : theDefaultPathAssignments.entrySet()) {
            dslWriter.setDefaultPathPermissions(entry.getKey(), entry.getValue());
        }

        // Flattens the nested map into one command per role and path pair; a role with permissions
        // on two paths yields two setPathPermissions calls.
        for (Map.Entry<String, Map<String, ImmutableEnumSet<PathPermission>>> entry : thePathAssignments.entrySet()) {
            for (Map.Entry<String, ImmutableEnumSet<PathPermission>> subEntry : entry.getValue().entrySet()) {
                dslWriter.setPathPermissions(entry.getKey(), subEntry.getKey(), subEntry.getValue());
            }
        }

        // Role inclusions come from the hierarchy's relations map, with one command per role
        // carrying its full set of included roles.
        for (Map.Entry<String, Set<String>> entry: theRoleHierarchy.getRoleRelations().entrySet()) {
            dslWriter.setRoleIncludes(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry: rolesToLockingPrincipals.entrySet()) {
            dslWriter.setRoleLockedBy(entry.getKey(), entry.getValue());
        }

        // Isolated paths are written last, one command per path.
        for (String node : isolatedPaths) {
            dslWriter.isolatePath(node);
        }
    }

    @Override
    public Model.ModelType getType() {
        return Model.ModelType.SECURITY;
    }

    @Override
    public Set<String> getDefaultAnonymousRoles() {
        return theDefaultAnonymousRoles;
    }

    @Override
    public Set<String> getDefaultNamedRoles() {
        return theDefaultNamedRoles;
    }

    /**
     * Returns the stored unmodifiable map itself, so any attempt to modify it throws
     * UnsupportedOperationException.
     */
    @Override
    public Map<String, ImmutableEnumSet<GlobalPermission>> getGlobalAssignments() {
        return theGlobalAssignments;
    }

    @Override
    public Map<String, ImmutableEnumSet<PathPermission>> getDefaultPathAssignments() {
        return theDefaultPathAssignments;
    }

    @Override
    public Map<String, Map<String, ImmutableEnumSet<PathPermission>>> getPathAssignments() {
        // The outer map is unmodifiable; the inner maps are the ones the Suppliers returned at
        // construction.
        return thePathAssignments;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    @Override
    public RoleHierarchy getRoleHierarchy() {
        return theRoleHierarchy;
    }

    @Override
    public Map<String, String> getRolesToLockingPrincipals() {
        return rolesToLockingPrincipals;
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal models produce equal hash codes.
        return Objects.hash(
                theDefaultAnonymousRoles,
                theDefaultNamedRoles,
                theGlobalAssignments,
                theDefaultPathAssignments,
                isolatedPaths,
                thePathAssignments,
                theRoleHierarchy,
                rolesToLockingPrincipals);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Only another SecurityModelImpl can be equal; any other SecurityModel implementation
        // compares unequal even with the same content.
        if (o instanceof SecurityModelImpl) {
            final SecurityModelImpl other = (SecurityModelImpl) o;
            return theDefaultAnonymousRoles.equals(other.theDefaultAnonymousRoles)
                    && theDefaultNamedRoles.equals(other.theDefaultNamedRoles)
                    && theGlobalAssignments.equals(other.theGlobalAssignments)
                    && theDefaultPathAssignments.equals(other.theDefaultPathAssignments)
                    && thePathAssignments.equals(other.thePathAssignments)
                    && isolatedPaths.equals(other.isolatedPaths)
                    && theRoleHierarchy.equals(other.theRoleHierarchy)
                    && rolesToLockingPrincipals.equals(other.rolesToLockingPrincipals);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The role hierarchy is appended through its own toString, with no label added here.
        return "Authorisation Model [" +
                "Default Anonymous Roles =" + theDefaultAnonymousRoles +
                ", Default Named Roles=" + theDefaultNamedRoles +
                ", Global Assignments=" + theGlobalAssignments +
                ", Default Path Assignments=" + theDefaultPathAssignments +
                ", Path Assignments=" + thePathAssignments +
                ", " + theRoleHierarchy +
                ", Isolated Paths=" + isolatedPaths +
                ", Locked Role Mappings=" + rolesToLockingPrincipals +
                "]";
    }
}
