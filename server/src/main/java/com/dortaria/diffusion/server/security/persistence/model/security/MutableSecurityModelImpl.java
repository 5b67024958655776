/*
 * Accumulates security configuration edits and turns them into an immutable SecurityModelImpl
 * through toReadOnlyModel. Every role-scoped edit first passes checkPermissionsToEditRole, which
 * consults the role locks held in the same model. Per-role path permissions live in
 * LinkedMapSupplier append buffers that become real maps only when a path is removed. A source
 * language version, V1 for a fresh model and V2 for one copied from a SecurityModel, gates
 * isolatePath and deisolatePath and decides whether toReadOnlyModel first upgrades a V1 model by
 * isolating every explicitly configured path. The class is not thread-safe and needs confinement
 * to one thread.
 */
package com.dortaria.diffusion.server.security.persistence.model.security;

import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;
import static com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion.SECURITY_LANGUAGE_V1;
import static com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion.SECURITY_LANGUAGE_V2;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;
import static com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A mutable data structure implementing {@link MutableSecurityModel}. It has an
 * append-only structure for assigning paths to roles, and a more conventional
 * mutable structure for the rest.
 *
 */
@NotThreadSafe
public class MutableSecurityModelImpl implements MutableSecurityModel {
    private static final Logger LOG = getLogger(MutableSecurityModel.class);

    private final Map<String, ImmutableEnumSet<GlobalPermission>> theGlobalAssignments;
    private final Map<String, ImmutableEnumSet<PathPermission>> theDefaultPathAssignments;
    /**
     * Per-role path buffers; until a path is removed for a role, each setPathPermissions only
     * appends a pair to an array.
     */
    private final Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> thePathAssignments;
    /**
     * Role to locking principal, read on every role-scoped edit by checkPermissionsToEditRole.
     */
    private final Map<String, String> roleToLockingPrincipals;
    /**
     * Changed only by isolatePath and deisolatePath after a V2 declaration, or by the V1 upgrade
     * in toReadOnlyModel.
     */
    private final Set<String> isolatedPaths;
    /**
     * Replaced with a new ImmutableSet on each set call, never changed in place.
     */
    private ImmutableSet<String> theDefaultAnonymousRoles;
    private ImmutableSet<String> theDefaultNamedRoles;
    /**
     * Replaced rather than changed by setRoleIncludes, so sharing the source model's hierarchy
     * object in the copy constructor does not leak edits back.
     */
    private RoleHierarchy theRoleHierarchy;
    /**
     * Decides whether isolation commands are accepted and whether toReadOnlyModel must upgrade
     * first.
     */
    private SecurityLanguageVersion sourceVersion;

    /**
     * Stores every collection as given without copying; both public constructors pass newly
     * created collections.
     */
    private MutableSecurityModelImpl(
            SecurityLanguageVersion sourceVersion,
            Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments,
            Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments,
            Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> pathAssignments,
            Map<String, String> roleToLockingPrincipals,
            Set<String> isolatedPaths,
            ImmutableSet<String> defaultAnonymousRoles,
            ImmutableSet<String> defaultNamedRoles,
            RoleHierarchy roleHierarchy) {
        this.sourceVersion = sourceVersion;
        theGlobalAssignments = globalAssignments;
        theDefaultPathAssignments = defaultPathAssignments;
        thePathAssignments = pathAssignments;
        this.roleToLockingPrincipals = roleToLockingPrincipals;
        this.isolatedPaths = isolatedPaths;
        theDefaultAnonymousRoles = defaultAnonymousRoles;
        theDefaultNamedRoles = defaultNamedRoles;
        theRoleHierarchy = roleHierarchy;
    }

    /**
     * Constructor.
     */
    public MutableSecurityModelImpl() {
        /* The default source language version is 1 */
        this(
                SecurityLanguageVersion.SECURITY_LANGUAGE_V1,
                new LinkedHashMap<>(),
                new LinkedHashMap<>(),
                new LinkedHashMap<>(),
                new LinkedHashMap<>(),
                new LinkedHashSet<>(),
                ImmutableSet.empty(),
                ImmutableSet.empty(),
                new RoleHierarchyImpl());
    }

    /**
     * Initialise mutable model from an immutable one.
     *
     * @param from the original
     */
    public MutableSecurityModelImpl(SecurityModel from) {
        // Starting at V2 lets isolatePath work at once, keeps toReadOnlyModel from adding isolated
        // paths again, and makes any setSourceLanguageVersion call throw. Maps and sets are copied
        // into new mutable ones while the hierarchy is shared.
        this(SecurityLanguageVersion.SECURITY_LANGUAGE_V2,
                new LinkedHashMap<>(from.getGlobalAssignments()),
                new LinkedHashMap<>(from.getDefaultPathAssignments()),
                clonePathAssignments(from.getPathAssignments()),
                new LinkedHashMap<>(from.getRolesToLockingPrincipals()),
                new LinkedHashSet<>(from.getIsolatedPaths()),
                ImmutableSet.from(from.getDefaultAnonymousRoles()),
                ImmutableSet.from(from.getDefaultNamedRoles()),
                from.getRoleHierarchy());
    }

    private static Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> clonePathAssignments(
            Map<String, Map<String, ImmutableEnumSet<PathPermission>>> original) {
        // Each role's path map becomes the original of a new LinkedMapSupplier without being
        // copied; the supplier never writes to its original, so edits here leave the source model
        // unchanged.
        Map<String, LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>>> result =
                new LinkedHashMap<>(original.size());
        original.forEach((r, ps) -> {
            LinkedMapSupplier<String, ImmutableEnumSet<PathPermission>> supplier =
                    result.put(r, new LinkedMapSupplier<>(ps));
        });
        return result;
    }

    @Override
    public void setRolesForAnonymousSessions(Set<String> roles) {
        theDefaultAnonymousRoles = ImmutableSet.from(roles);
    }

    @Override
    public void setRolesForNamedSessions(Set<String> roles) {
        theDefaultNamedRoles = ImmutableSet.from(roles);
    }

    @Override
    public void setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions) {
        checkPermissionsToEditRole(requireNonNull(role));

        // An empty set removes the role's entry, so no empty global assignment is ever stored; a
        // null permissions set fails at isEmpty.
        if (permissions.isEmpty()) {
            theGlobalAssignments.remove(role);
        } else {
            theGlobalAssignments.put(role, permissions);
        }
    }

    @Override
    public void setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions) {
        checkPermissionsToEditRole(requireNonNull(role));

        if (permissions.isEmpty()) {
            theDefaultPathAssignments.remove(role);
        } else {
            theDefaultPathAssignments.put(role, permissions);
        }
    }

    @Override
    public void setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions) {
        checkPermissionsToEditRole(requireNonNull(role));
        String p = requireNonNull(path);

        // Appends even when the role already has this path. When the buffer is read, the later
        // value replaces the earlier one at the earlier position: adding a=X, b=Y, a=Z yields
        // {a=Z, b=Y}. Unlike setPermissions, an empty set is stored rather than treated as a
        // removal.
        thePathAssignments.computeIfAbsent(role, k -> new LinkedMapSupplier<>()).add(p, permissions);
    }

    @Override
    public void isolatePath(String path) {
        // Throws SecurityException unless V2 has been declared, so a V1 source cannot contain
        // isolation commands.
        requireV2("isolate path");
        isolatedPaths.add(requireNonNull(path));
    }

    @Override
    public void deisolatePath(String path) {
        requireV2("deisolate path");
        isolatedPaths.remove(requireNonNull(path));
    }

    @Override
    public void setRoleIncludes(String role, Set<String> includedRoles) throws CycleException {
        checkPermissionsToEditRole(requireNonNull(role));

        // The candidate relations are built on a copy, so if constructing the new hierarchy
        // throws, the field keeps its previous hierarchy.
        Map<String, Set<String>> newRoles = new LinkedHashMap<>(theRoleHierarchy.getRoleRelations());

        if (includedRoles.isEmpty()) {
            newRoles.remove(role);
        } else {
            newRoles.put(role, includedRoles);
        }

        // Create a new hierarchy instance. This will reveal cycles.
        theRoleHierarchy = new RoleHierarchyImpl(newRoles);
    }

    @Override
    public void removePathPermissions(String role, String path) {
        checkPermissionsToEditRole(requireNonNull(role));

        // Realising switches this role's buffer to a real map for good, and later adds go straight
        // into it. Returning null drops the role once its last path is removed, and an absent role
        // is a no-op.
        thePathAssignments.computeIfPresent(role, (r, pairList) -> {
            Map<String, ImmutableEnumSet<PathPermission>> map = pairList.realise();
            map.remove(path);
            return map.isEmpty() ? null : pairList;
        });
    }

    @Override
    public void setLockingPrincipalForRole(String role, String lockingPrincipal) {
        // The lock check comes before storing, so only an unauthenticated caller or the current
        // locking principal can move a role's lock to another principal.
        checkPermissionsToEditRole(requireNonNull(role));

        roleToLockingPrincipals.put(role, requireNonNull(lockingPrincipal));
    }

    @Override
    public void setSourceLanguageVersion(SecurityLanguageVersion version) {
        // The version can only change while it is still V1, so declaring V2 twice, or declaring
        // after copying from a SecurityModel, throws.
        if (sourceVersion != SECURITY_LANGUAGE_V1) {
            throw new SecurityException("Language version specified more than once");
        }

        sourceVersion = version;
    }

    @Override
    public SecurityModel toReadOnlyModel() {
        // The upgrade leaves sourceVersion at V2, so repeated calls do not upgrade again; the new
        // model copies the maps and reads each path buffer once.
        if (sourceVersion != SECURITY_LANGUAGE_V2) {
            translateFromV1ToV2();
        }

        return new SecurityModelImpl(
                theDefaultAnonymousRoles,
                theDefaultNamedRoles,
                theGlobalAssignments,
                theDefaultPathAssignments,
                thePathAssignments,
                theRoleHierarchy,
                roleToLockingPrincipals,
                isolatedPaths);
    }

    private void requireV2(String operation) {
        if (sourceVersion != SECURITY_LANGUAGE_V2) {
            throw new SecurityException("'" + operation + "' requires the source to declare security language version "
                    + SECURITY_LANGUAGE_V2.version() + " or later");
        }
    }

    private void translateFromV1ToV2() {
        // Going through setSourceLanguageVersion records the switch to V2. For example, role r
        // with paths a and b and role s with path b leave a and b isolated.
        setSourceLanguageVersion(SECURITY_LANGUAGE_V2);

        /* Isolate every path that is explicitly mentioned in the configuration. No implicit inheritance down
         * the path hierarchy is assumed.
         */
        thePathAssignments.values().forEach(assignments -> isolatedPaths.addAll(assignments.get().keySet()));

        if (LOG.isInfoEnabled()) {
            LOG.info("SECURITY_STORE_UPGRADED",
                    SECURITY_LANGUAGE_V1.version(),
                    SECURITY_LANGUAGE_V2.version());
        }
    }

    private void checkPermissionsToEditRole(String role) {
        // An unlocked role can be edited by anyone. For a locked role, a caller with no
        // authenticated principal is allowed, and an authenticated caller must match the locking
        // principal's name exactly or SecurityException is thrown.
        String lockingPrincipal = roleToLockingPrincipals.get(role);
        if (lockingPrincipal != null) {
            AuthenticatedPrincipal caller = currentPrincipal();
            if (caller != NO_AUTHENTICATED_PRINCIPAL &&
                    !caller.getPrincipal().equals(lockingPrincipal)) {
                throw new SecurityException("The role '"
                        + role
                        + "' is locked by the principal '"
                        + lockingPrincipal
                        + "' and cannot be modified by the calling principal '"
                        + caller.getPrincipal()
                        + '\'');
            }
        }
    }

    /**
     * Append buffer that keeps key/value pairs in alternating array slots on top of an original
     * map it never modifies. It stays in buffer mode until realise turns it into a LinkedHashMap,
     * after which add writes into that map.
     */
    @NotThreadSafe
    private static final class LinkedMapSupplier<X, Y> implements Supplier<Map<X, Y>> {
        private final Map<X, Y> original;
        /**
         * Keys sit at even indexes and values at the following odd index. next is the first free
         * slot and always even, and the array is null after realise.
         */
        private Object[] data;
        private Map<X, Y> map;
        private int next = 0;

        LinkedMapSupplier() {
            this(Collections.emptyMap(), 8);
        }

        LinkedMapSupplier(Map<X, Y> original, int initialCapacity) {
            this.original = original;
            // Capacity counts pairs, so the array holds twice as many slots: the default of 8
            // gives 16.
            this.data = new Object[initialCapacity << 1];
        }

        LinkedMapSupplier(Map<X, Y> original) {
            this(original, 8);
        }

        /**
         * Builds the map once, drops the array and returns the live map that later adds write
         * into; removePathPermissions changes it directly.
         */
        Map<X, Y> realise() {
            if (map == null) {
                map = dataToMap();
                data = null;
            }

            return map;
        }

        @Override
        public Map<X, Y> get() {
            // Returns the original itself when nothing was added, a fresh merge of the original
            // and the buffered pairs while buffering, or a copy of the realised map, so the live
            // realised map is never handed out.
            return map == null ? (next == 0 ? original : dataToMap()) : new LinkedHashMap<>(map);
        }

        @SuppressWarnings("unchecked")
        private Map<X, Y> dataToMap() {
            // Presized from the original entries plus half the slot count: 3 original entries and
            // 16 slots give (3 + 16) >> 1 = 9. Buffered pairs are applied after the original, so
            // they override its entries.
            Map<X, Y> result = new LinkedHashMap<>((original.size() + data.length) >> 1);
            result.putAll(original);

            for (int i = 0; i < next; i+=2) {
                X x = (X) data[i];
                Y y = (Y) data[i + 1];
                result.put(x, y);
            }

            return result;
        }

        void add(X x, Y y) {
            if (map == null) {
                // The slot array doubles when the next pair would not fit: with 16 slots the ninth
                // pair arrives at next = 16, 18 > 16, so the array grows to 32.
                if (next + 2  > data.length) {
                    data = Arrays.copyOf(data, data.length << 1);
                }

                data[next] = x;
                data[next + 1] = y;
                next += 2;
            } else {
                map.put(x, y);
            }
        }
    }
}
