package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link PermissionIndexes}.
 * <p>
 * This implementation handles propagation of inherited roles.
 *
 */
@ThreadSafe
public final class PermissionIndexesImpl implements PermissionIndexes {
    private static final HierarchyIndexBuilder<ImmutableEnumSet<PathPermission>> IMMUTABLE_ENUM_SET_HI_BUILDER =
        new HierarchyIndexBuilder<ImmutableEnumSet<PathPermission>>()
            // This is a global mutable structure inside the private builder
            // methods it is immediately converted into immutable HIs
            .withThreadSafety(false);

    /**
     * Temporary indexes are only merged and then discarded, so they are built without a hash
     * index.
     */
    private static final HierarchyIndexBuilder<ImmutableEnumSet<PathPermission>> TEMPORARY_IMMUTABLE_ENUM_SET_HI_BUILDER =
        IMMUTABLE_ENUM_SET_HI_BUILDER
            .withHashIndex(false);

    private static final HierarchyIndexBuilder<EnumSet<PathPermission>> TEMPORARY_ENUM_SET_HI_BUILDER =
        new HierarchyIndexBuilder<EnumSet<PathPermission>>()
            // This is a global mutable structure inside the private builder
            // methods it is immediately converted into immutable HIs
            .withThreadSafety(false)
            .withHashIndex(false);

    private final ModelListener modelListener = new ModelListener();
    private final ListenerSupport<Listener> listeners = new COWListListenerSupport<>();
    /**
     * Writes happen only inside the listener's synchronized methods. The volatile field lets
     * readers see a complete Indexes without locking.
     */
    @GuardedBy("modelListener")
    private volatile Indexes state;

    /**
     * Constructor.
     *
     * @param store the store to maintain indexes for
     */
    public PermissionIndexesImpl(SecurityStore store) {
        // State is first set when the store calls onInitialModel on this listener.
        store.addModelListener(modelListener);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public GlobalPermissionIndex getGlobalPermissionIndex() {
        // This relies on the initial model having been delivered, because state is null until
        // onInitialModel runs.
        return state.getGlobalPermissions();
    }

    @Override
    public PathPermissionIndex getPathPermissionIndex() {
        return state.getPathPermissions();
    }

    @Immutable
    private static final class GlobalPermissionIndexImpl implements GlobalPermissionIndex {

        private final Map<String, ImmutableEnumSet<GlobalPermission>> roleToPermissions;

        private GlobalPermissionIndexImpl(Map<String, ImmutableEnumSet<GlobalPermission>> roleToPermissions) {
            this.roleToPermissions = roleToPermissions;
        }

        @Override
        public ImmutableEnumSet<GlobalPermission> get(String role) {
            // An unknown role gets an empty set rather than null.
            return roleToPermissions.getOrDefault(role, ImmutableEnumSet.empty());
        }
    }

    @Immutable
    private static final class PathPermissionIndexImpl implements PathPermissionIndex {
        private static final ImmutableEnumSet<PathPermission> ALL_PERMISSIONS =
            ImmutableEnumSet.allOf(PathPermission.class);

        private final Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> roleToPathPermissions;

        private PathPermissionIndexImpl(Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> roleToPathPermissions) {
            this.roleToPathPermissions = roleToPathPermissions;
        }

        @Override
        public ImmutableEnumSet<PathPermission> get(String role, String topicPath) {
            HierarchyIndexView<ImmutableEnumSet<PathPermission>> hierarchyIndex = roleToPathPermissions.get(role);
            if (hierarchyIndex == null) {
                return ImmutableEnumSet.empty();
            }
            return hierarchyIndex.find(topicPath);
        }

        @Override
        public ImmutableEnumSet<PathPermission> select(String role, InternalTopicSelector selector) {
            HierarchyIndexView<ImmutableEnumSet<PathPermission>> hierarchyIndex = roleToPathPermissions.get(role);
            if (hierarchyIndex == null) {
                return ImmutableEnumSet.empty();
            }
            // Starting from all permissions and intersecting gives the permissions held at every
            // matched path. For example, {A, B} and {A} reduce to {A}.
            return hierarchyIndex.reduce(selector, ALL_PERMISSIONS, (r, p, v) -> r.intersection(v));
        }

        @Override
        public Pair<ImmutableEnumSet<PathPermission>, Set<String>> getWithExcludedPaths(String role,
                String topicPath) {
            HierarchyIndexView<ImmutableEnumSet<PathPermission>> hierarchyIndex = roleToPathPermissions.get(role);
            if (hierarchyIndex == null) {
                // An unknown role has no permissions and no excluded paths.
                return Pair.of(ImmutableEnumSet.empty(), ImmutableSet.empty());
            }
            return hierarchyIndex.findWithDescendantPaths(topicPath);
        }
    }

    @Immutable
    static final class Indexes {

        private final GlobalPermissionIndexImpl globalPermissions;
        private final PathPermissionIndexImpl pathPermissions;

        Indexes(
                Map<String, ImmutableEnumSet<GlobalPermission>> globalPermissions,
                Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> pathPermissions) {
            this.globalPermissions = new GlobalPermissionIndexImpl(globalPermissions);
            this.pathPermissions = new PathPermissionIndexImpl(pathPermissions);
        }

        GlobalPermissionIndexImpl getGlobalPermissions() {
            return globalPermissions;
        }

        PathPermissionIndexImpl getPathPermissions() {
            return pathPermissions;
        }
    }

    /**
     * Converts a security model to indexes.
     *
     * @param oldModel the previous model
     * @param oldPathPermissions the previous path permission indexes
     * @param newModel the new model
     * @return the new indexes
     */
    private static Indexes modelToIndexes(
            SecurityModel oldModel,
            Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> oldPathPermissions,
            SecurityModel newModel) {
        return modelToIndexes(newModel, rolesWithEqualPathPermissions(oldModel, oldPathPermissions, newModel));
    }

    /**
     * Gets the roles from a previous model that have identical effective path permissions in a new model.
     *
     * @param oldModel the previous security model
     * @param oldPathPermissions the path permissions in the previous model
     * @param newModel the updated model
     * @return the roles whose path permissions are identical, mapped to the previous permissions
     */
    private static Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>>
        rolesWithEqualPathPermissions(SecurityModel oldModel,
                Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> oldPathPermissions,
                SecurityModel newModel) {

        // If isolated paths have changed assume all path permissions have changed
        if (!oldModel.getIsolatedPaths().equals(newModel.getIsolatedPaths())) {
            // An empty map means no role is reused and every path index is rebuilt.
            return Collections.emptyMap();
        }

        final Map<String, Set<String>> newRoleRelations = newModel.getRoleHierarchy().getRoleRelations();

        // These filters compare only each role's own assignments and direct relations, not
        // inherited ones. The inclusion-order loop below covers inheritance. A role absent from
        // both models' maps passes a filter, because both lookups give null.
        final Set<String> unchanged = oldPathPermissions.keySet().stream()
            .filter(equalValues(oldModel.getDefaultPathAssignments(), newModel.getDefaultPathAssignments()))
            .filter(equalValues(oldModel.getPathAssignments(), newModel.getPathAssignments()))
            .filter(equalValues(oldModel.getRoleHierarchy().getRoleRelations(), newRoleRelations))
            .collect(Collectors.toSet());

        // At most every unchanged role is reused.
        final Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> result = new HashMap<>(unchanged.size());

        // Roles are visited after the roles they include, so a role is reused only if every role
        // it directly includes was already reused. A role whose own data is equal but which
        // includes a changed role is left out and rebuilt. The check is transitive: if C changed
        // and B includes C, B is dropped, and then A, which includes B, is dropped too.
        for (final String r : inclusionOrder(unchanged, newRoleRelations)) {
            if (result.keySet()
                    .containsAll(newRoleRelations.getOrDefault(r,
                        Collections.emptySet()))) {
                // This is never null, because the unchanged roles were drawn from this map's keys.
                result.put(r, oldPathPermissions.get(r));
            }
        }

        return result;
    }

    /**
     * Orders a set of roles so that each role appears after the roles it includes. Removes the roles from the
     * given set.
     * <p>
     * Assumes the successor sets contain no cycles.
     */
    private static List<String> inclusionOrder(Set<String> roles, Map<String, Set<String>> roleRelations) {
        // The given set is emptied. Callers must pass a set they own, such as the freshly
        // collected one.
        final List<String> sorted = new ArrayList<>(roles.size());

        final class TopologicalSort {
            private void visit(String role) {
                // Removing the role before recursing emits each role at most once. An included
                // role that is not in the set is not emitted. That then makes the containsAll
                // check fail for every role that includes it.
                if (roles.remove(role)) {
                    roleRelations.getOrDefault(role, Collections.emptySet()).forEach(this::visit);
                    sorted.add(role);
                }
            }

        }

        final TopologicalSort ts = new TopologicalSort();

        while (!roles.isEmpty()) {
            // Each call removes at least the chosen role, so the loop ends. The chosen start role
            // is arbitrary, because any order that respects inclusion will do.
            ts.visit(roles.iterator().next());
        }

        return sorted;
    }


    /**
     * @return a predicate on the keys of two maps that determines if they agreed on that key.
     */
    private static Predicate<String> equalValues(Map<String, ?> a, Map<String, ?> b) {
        return r -> Objects.equals(a.get(r), b.get(r));
    }

    /**
     * Converts a security model to indexes.
     *
     * @param model the security model
     * @param unchangedPathPermissions the path permissions that have not changed from a previous model
     * @return the indexes
     */
    static Indexes modelToIndexes(SecurityModel model,
            Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> unchangedPathPermissions) {
        final Map<String, ImmutableEnumSet<GlobalPermission>> globalPermissions = new HashMap<>();
        final Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> pathPermissions = new HashMap<>();

        // Each entry writes only its own role key, so synchronized wrappers are enough for the
        // parallel writes. The plain maps are read only after forEach returns.
        knownRoles(model).entrySet().parallelStream().forEach(
            addRoleToIndex(model,
                unchangedPathPermissions,
                Collections.synchronizedMap(globalPermissions),
                Collections.synchronizedMap(pathPermissions)));

        // No writes follow this, so the unsynchronized maps are handed over.
        return new Indexes(globalPermissions, pathPermissions);
    }

    /**
     * @return a map from each role mentioned in the given security model to the role itself and the roles it
     *     includes.
     */
    private static Map<String, Set<String>> knownRoles(SecurityModel model) {
        final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments = model.getGlobalAssignments();
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments =
            model.getPathAssignments();
        final Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments =
            model.getDefaultPathAssignments();
        final Map<String, Set<String>> closures = model.getRoleHierarchy().getAllIncludedRoles();
        // The capacity is an upper bound, since the same role may appear in several of these maps.
        final Map<String, Set<String>> knownRoles = new HashMap<>(globalAssignments.size()
            + pathAssignments.size()
            + defaultPathAssignments.size()
            + closures.size());

        // Closures are put last so that a role with included roles overwrites its singleton entry
        // with itself plus every role it includes. A role that appears only in assignments maps to
        // just itself.
        putRolesAsImmutableSet(knownRoles, globalAssignments.keySet());
        putRolesAsImmutableSet(knownRoles, pathAssignments.keySet());
        putRolesAsImmutableSet(knownRoles, defaultPathAssignments.keySet());
        for (Map.Entry<String, Set<String>> e : closures.entrySet()) {
            final String r = e.getKey();
            // The closure does not include the role itself, so it is added here.
            knownRoles.put(r, ImmutableSet.from(e.getValue())
                .with(r));
        }

        return knownRoles;
    }

    /**
     * @return a function to add the given role and set of included roles to the indexes being constructed.
     */
    private static Consumer<Map.Entry<String, Set<String>>> addRoleToIndex(
            SecurityModel model,
            Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> unchangedPathPermissions,
            Map<String, ImmutableEnumSet<GlobalPermission>> globalPermissions,
            Map<String, HierarchyIndexView<ImmutableEnumSet<PathPermission>>> pathPermissions) {

        final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments = model.getGlobalAssignments();
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments =
            model.getPathAssignments();
        final Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments =
            model.getDefaultPathAssignments();
        final Set<String> isolatedPaths = model.getIsolatedPaths();

        return e -> {
            final String role = e.getKey();
            final Set<String> roles = e.getValue();

            globalPermissions.put(role, mergeGlobalPermissions(globalAssignments, roles));
            final HierarchyIndexView<ImmutableEnumSet<PathPermission>> unchanged = unchangedPathPermissions.get(role);

            // A reused index is shared between the old and the new state. This relies on the
            // indexes not being modified after construction.
            if (unchanged != null) {
                pathPermissions.put(role, unchanged);
            } else {
                pathPermissions.put(role,
                    mergePathPermissions(pathAssignments,
                        defaultPathAssignments,
                        roles,
                        isolatedPaths));
            }
        };
    }

    /**
     * A listener to the backing store that maintains the state.
     */
    @ThreadSafe
    private final class ModelListener implements StoreListener<SecurityModel> {
        @Override
        public synchronized void onInitialModel(SecurityModel model) {
            // There is no previous model, so every role's path index is built.
            state = modelToIndexes(model, Collections.emptyMap());
        }

        @Override
        public synchronized void onModelReplaced(
                SecurityModel oldModel,
                SecurityModel newModel) {
            // The previous indexes are captured before replacement so that listeners receive both
            // the old and the new state.
            final Indexes oldIndexes = state;
            final Indexes newState = modelToIndexes(oldModel, state.pathPermissions.roleToPathPermissions, newModel);
            // The new state is published before listeners are told, so a listener reading the
            // indexes sees the new state.
            state = newState;
            listeners.apply(listener -> listener.onPermissionsReplaced(
                oldModel,
                oldIndexes,
                newModel,
                newState));
        }

        @Override
        public synchronized void onModelUpdate(
                SecurityModel oldModel,
                SecurityModel newModel,
                CommandScript commands) {
            final Indexes oldIndexes = state;
            // This reads the same value as oldIndexes, because the lock is held.
            final Indexes newState = modelToIndexes(oldModel, state.pathPermissions.roleToPathPermissions, newModel);
            state = newState;
            listeners.apply(listener -> listener.onPermissionsChanged(
                commands,
                oldModel,
                oldIndexes,
                newModel,
                newState));
        }
    }

    /**
     * Maps each of the roles provided to an immutable set containing only that role.
     */
    private static void putRolesAsImmutableSet(Map<String, Set<String>> knownRoles, Set<String> roles) {
        for (final String r : roles) {
            knownRoles.put(r, ImmutableSet.of(r));
        }
    }

    /**
     * Merge the global permissions for a set of roles.
     */
    private static ImmutableEnumSet<GlobalPermission> mergeGlobalPermissions(
            final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments,
            Collection<String> roles) {
        final EnumSet<GlobalPermission> result = EnumSet.noneOf(GlobalPermission.class);

        for (final String role : roles) {
            final ImmutableEnumSet<GlobalPermission> assignments = globalAssignments.get(role);
            if (assignments != null) {
                assignments.addAllTo(result);
            }
        }

        return ImmutableEnumSet.from(result);
    }

    /**
     * Merge the path permissions for a role.
     *
     * @param pathAssignments all paths assignments for roles
     * @param defaultPathAssignments the default path assignments for roles
     * @param roles the roles to merge. Must be in a sort order with no successors appearing before
     *     their predecessors (inclusion-order works)
     * @param isolatedPaths the isolated paths set
     */
    private static HierarchyIndex<ImmutableEnumSet<PathPermission>>
        mergePathPermissions(Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments,
            Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments,
            Collection<String> roles,
            Set<String> isolatedPaths) {
        // Paths that no role assigns end up with no permissions.
        final HierarchyIndex<EnumSet<PathPermission>> mutable =
            TEMPORARY_ENUM_SET_HI_BUILDER
                .withDefaultValue(EnumSet.noneOf(PathPermission.class))
                .build();

        // Isolated paths get their own empty entry in the accumulator, so the region merges below
        // treat them as separate entries rather than as part of an ancestor's region.
        isolatedPaths.forEach(path -> mutable.putIfAbsent(path, EnumSet.noneOf(PathPermission.class)));

        for (final String role : roles) {
            final ImmutableEnumSet<PathPermission> includedDefaultAssignments =
                defaultPathAssignments.getOrDefault(role, ImmutableEnumSet.empty());
            final Map<String, ImmutableEnumSet<PathPermission>> includedAssignments =
                pathAssignments.getOrDefault(role, Collections.emptyMap());

            // A role with no default and no path assignments adds nothing, so no temporary index
            // is built for it.
            if (includedDefaultAssignments.isEmpty() && includedAssignments.isEmpty()) {
                continue;
            }

            // Paths with no explicit entry for this role take the role's default assignments.
            final HierarchyIndex<ImmutableEnumSet<PathPermission>> includedPermissions =
                TEMPORARY_IMMUTABLE_ENUM_SET_HI_BUILDER
                    .withDefaultValue(includedDefaultAssignments)
                    .build();

            includedAssignments.forEach(includedPermissions::putIfAbsent);
            // This runs after the role's explicit assignments, so putIfAbsent keeps an explicit
            // assignment at an isolated path. Otherwise the path gets an empty entry and does not
            // inherit from its ancestors or from the role default.
            isolatedPaths.forEach(path -> includedPermissions.putIfAbsent(path, ImmutableEnumSet.empty()));

            includedPermissions.forEachWithExcludedPaths(
                (path, extra, excludedParent, excludedDescendants) -> {

                    // Merge each entry in the included permissions onto the
                    // current state. Paths in the region inherit the extra
                    // permissions through mergeInherited; the excluded
                    // descendants have the extra permissions added directly.
                    mutable.recomputeRegion(path,
                        excludedDescendants,
                        (p, original) -> mergeInherited(p, original, path, extra, excludedParent),
                        (p, original) -> {
                            // Excluded descendants hold their own entries, so their sets are
                            // updated in place and the same instance is returned.
                            extra.addAllTo(original);
                            return original;
                        });
                });
        }

        // The accumulator is local to this call, so clearing it while converting to immutable sets
        // affects nothing else.
        return mutable.transformAndClear(ImmutableEnumSet::from);
    }

    /**
     * Put a child's permissions onto its inherited permissions.
     *
     * @param existingPermissionsPath the path that the current state is represented at
     * @param existingPermissions the permissions being inherited at <code>existingPermissionsPath</code>
     * @param path the path being merged
     * @param extraPermissions the permissions to put onto the current state
     * @param maskingParentPath the highest parent path in the entry the child's permissions have been excluded from.
     * @return the permissions to put onto <code>existingPermissionsPath</code>
     */
    private static EnumSet<PathPermission> mergeInherited(String existingPermissionsPath,
                EnumSet<PathPermission> existingPermissions,
                String path,
                ImmutableEnumSet<PathPermission> extraPermissions,
                String maskingParentPath) {
        // At the entry's own path the accumulator set is updated in place.
        if (existingPermissionsPath.equals(path)) {
            extraPermissions.addAllTo(existingPermissions);
            return existingPermissions;
        } else {
            // Below the masking parent, a set that already holds every extra permission is
            // returned unchanged, which lets it stay shared. Any other inherited set is copied
            // before adding.
            if (existingPermissionsPath.startsWith(maskingParentPath) && existingPermissions.containsAll(
                extraPermissions)) {
                // The existing permissions already hold all the extra permissions
                return existingPermissions;
            } else {
                // Copy so that the inherited set is not modified in place
                final EnumSet<PathPermission> ps = EnumSet.copyOf(existingPermissions);
                extraPermissions.addAllTo(ps);
                return ps;
            }
        }
    }
}
