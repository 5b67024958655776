/*
 * Holds a read-only snapshot of a security configuration: default roles for anonymous and named
 * sessions, global, default-path and per-path permissions per role, role inclusions, role locks
 * and isolated paths. The constructor rebuilds each incoming map as an unmodifiable
 * insertion-ordered copy and calls each path-assignment supplier once. Later additions or removals
 * on the caller's top-level maps therefore do not reach the snapshot, though the copies are
 * shallow. Getters hand out the stored collections directly, equals and hashCode compare all eight
 * fields, and serialise replays the whole content as security-language commands to a
 * CommandWriter.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import static com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion.SECURITY_LANGUAGE_V2;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toMap;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter;
import com.dortaria.diffusion.server.security.persistence.model.Model.ModelType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

/**
 * Immutable model implementation.
 *
 */
@Immutable
public final class SecurityModelImpl implements SecurityModel {
    private final Set<String> theDefaultAnonymousRoles;
    private final Set<String> theDefaultNamedRoles;
    /**
     * Role name to the global permissions it grants; when built by MutableSecurityModelImpl a role
     * with no permissions is absent rather than mapped to an empty set.
     */
    private final Map<String, ImmutableEnumSet<GlobalPermission>> theGlobalAssignments;
    /**
     * Role name to the permissions it grants on every path, with the same absent-when-empty rule
     * as the global assignments.
     */
    private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultPathAssignments;
    /**
     * Role name to a map from path to permissions; the inner maps come from the constructor's
     * suppliers and keep the order in which paths were added.
     */
    private final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> thePathAssignments;
    private final RoleHierarchy theRoleHierarchy;
    /**
     * Role name to the principal that locked it; MutableSecurityModelImpl refuses edits to a
     * locked role from any other authenticated principal.
     */
    private final Map<String, String> rolesToLockingPrincipals;
    /**
     * When the model comes from a MutableSecurityModelImpl that started at language version 1,
     * this holds every path that had explicit permissions.
     */
    private final Set<String> isolatedPaths;

    /**
     * Creates a new immutable security model from the content of a mutable one.
     * @param defaultAnonymousRoles The default roles starting for anonymous sessions.
     * @param defaultNamedRoles The default roles starting for named sessions.
     * @param globalAssignments Global permission settings for roles.
     * @param defaultPathAssignments Default permissions for a role on all paths.
     * @param pathAssignments Path permissions for a role on specific paths (possibly overriding the default).
     * @param roleHierarchy Role to role relations.
     * @param rolesToLockingPrincipals Map of role names to locking principals.
     * @param isolatedPaths Isolated paths.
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
        // Each map is rebuilt as an unmodifiable LinkedHashMap so its iteration order, and
        // therefore the serialised output order, follows the caller's order; a null map argument
        // fails with NullPointerException inside immutableCopyOf.
        theDefaultAnonymousRoles = ImmutableSet.from(defaultAnonymousRoles);
        theDefaultNamedRoles = ImmutableSet.from(defaultNamedRoles);
        theGlobalAssignments = immutableCopyOf(globalAssignments);
        theDefaultPathAssignments = immutableCopyOf(defaultPathAssignments);
        // Each supplier is invoked exactly once here, so buffered path additions are resolved into
        // plain maps at construction time.
        thePathAssignments = immutableCopyOf(pathAssignments, Supplier::get);
        // Only the hierarchy is null-checked explicitly, and it is stored as given rather than
        // copied.
        theRoleHierarchy = requireNonNull(roleHierarchy);
        this.rolesToLockingPrincipals = immutableCopyOf(rolesToLockingPrincipals);
        this.isolatedPaths = ImmutableSet.from(isolatedPaths);
     }

    /**
     * Builds a shallow but immutable copy of a map.
     * @param original The mutable original.
     * @param <K> Key type.
     * @param <V> Value type.
     * @return An unmodifiable copy of the original map.
     */
    private static <K, V> Map<K, V> immutableCopyOf(Map<K, V> original) {
        // The identity transform means each value is the same instance as in the original map.
        return immutableCopyOf(original, Functions.identity());
    }

    /**
     * Builds a shallow but immutable copy of a map.
     * For example:
     * return immutableCopyOf(original, Supplier::get);
     * @param original The mutable original.
     * @param transformValue Function that transforms each value
     * @param <K> Key type.
     * @param <V> Value type.
     * @return An unmodifiable copy of the original map.
     */
    private static <K, V, W> Map<K, W> immutableCopyOf(Map<K, V> original, Function<V, W> transformValue) {
        // The LinkedHashMap is presized to the source size and keeps the source's order. The
        // throwing merge function never fires, because keys taken from one map's entry set are
        // distinct. Collectors.toMap rejects a null value after transformation with
        // NullPointerException.
        return Collections.unmodifiableMap(
                original.entrySet().stream()
                .collect(toMap(
                        Map.Entry::getKey,
                        e -> transformValue.apply(e.getValue()),
                        (v1, v2) -> { throw new IllegalStateException(); },
                        () -> new LinkedHashMap<>(original.size()))));
    }

    @Override
    public void serialise(CommandWriter writer) {
        // MutableSecurityModelImpl rejects isolatePath until V2 is declared and rejects edits to a
        // locked role by other principals. Writing the version first and the locks after every
        // role edit lets a replay into that model meet both rules.
        SecurityDSLWriter dslWriter = new SecurityDSLWriter(writer);

        /* Always serialise as V2 */
        dslWriter.setLanguageVersion(SECURITY_LANGUAGE_V2);
        // A V1 declaration would make MutableSecurityModelImpl isolate every explicitly configured
        // path on upgrade; with V2 only the isolated paths written at the end are restored.
        dslWriter.setRolesForAnonymousSessions(theDefaultAnonymousRoles);
        dslWriter.setRolesForNamedSessions(theDefaultNamedRoles);

        for (Map.Entry<String, ImmutableEnumSet<GlobalPermission>> entry : theGlobalAssignments.entrySet()) {
            dslWriter.setPermissions(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, ImmutableEnumSet<PathPermission>> entry : theDefaultPathAssignments.entrySet()) {
            dslWriter.setDefaultPathPermissions(entry.getKey(), entry.getValue());
        }

        // Flattened to one command per role and path pair, following each inner map's insertion
        // order.
        for (Map.Entry<String, Map<String, ImmutableEnumSet<PathPermission>>> entry : thePathAssignments.entrySet()) {
            for (Map.Entry<String, ImmutableEnumSet<PathPermission>> subEntry : entry.getValue().entrySet()) {
                dslWriter.setPathPermissions(
                        entry.getKey(),
                        subEntry.getKey(),
                        subEntry.getValue());
            }
        }

        for (Map.Entry<String, Set<String>> entry : theRoleHierarchy.getRoleRelations().entrySet()) {
            dslWriter.setRoleIncludes(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry : rolesToLockingPrincipals.entrySet()) {
            dslWriter.setRoleLockedBy(entry.getKey(), entry.getValue());
        }

        for (String path : isolatedPaths) {
            dslWriter.isolatePath(path);
        }
    }

    @Override
    public ModelType getType() {
        return ModelType.SECURITY;
    }

    @Override
    public Set<String> getDefaultAnonymousRoles() {
        return theDefaultAnonymousRoles;
    }

    @Override
    public Set<String> getDefaultNamedRoles() {
        return theDefaultNamedRoles;
    }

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
        // Uses the same eight fields as equals, so equal models hash equally; map and set hashes
        // depend on content, not iteration order.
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

        // The instanceof test also rejects null, and since the class is final no subclass can make
        // the comparison asymmetric.
        if (!(o instanceof SecurityModelImpl)) {
            return false;
        }

        SecurityModelImpl other = (SecurityModelImpl) o;

        // Map and set equality ignore iteration order, so two models with the same content compare
        // equal even when serialise would write their commands in different orders.
        return
                theDefaultAnonymousRoles.equals(other.theDefaultAnonymousRoles) &&
                theDefaultNamedRoles.equals(other.theDefaultNamedRoles) &&
                theGlobalAssignments.equals(other.theGlobalAssignments) &&
                theDefaultPathAssignments.equals(other.theDefaultPathAssignments) &&
                thePathAssignments.equals(other.thePathAssignments) &&
                isolatedPaths.equals(other.isolatedPaths) &&
                theRoleHierarchy.equals(other.theRoleHierarchy) &&
                rolesToLockingPrincipals.equals(other.rolesToLockingPrincipals);
    }

    @Override
    public String toString() {
        // The role hierarchy has no label here; its own toString supplies the text for that part.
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
