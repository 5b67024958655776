/*
 * Answers a request for the whole security configuration by reading the security store's model and
 * copying it into a SecurityConfiguration, returned as an already completed future. A caller must
 * first pass the VIEW_SECURITY check; the untyped onRequest repeats that check and casts the
 * request to Void. Each role named in any of the model's per-role maps becomes one Role, filled
 * from every map with an empty default where the role has no entry. Default anonymous roles,
 * default named roles and isolated paths are copied from the model unchanged.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.security.common.SecurityConfigurationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * This service supports configuration of security.
 * <p>
 * It receives requests to get the security configuration and returns an
 * instance of {@link SecurityControl.SecurityConfiguration}.
 */
@ThreadSafe
public final class SecurityConfigurationService implements Service {

    /** The security store. */
    private final SecurityStore theStore;

    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    /**
     * Constructor.
     *
     * @param store
     *            the security store
     */
    public SecurityConfigurationService(SecurityStore store) {
        theStore = store;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public CompletionStage<SecurityControl.SecurityConfiguration> onRequest(
        Object session,
        Void request) {

        // Runs before the store is read, so no configuration data is gathered until
        // AccessControl.check has returned.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);

        // Every map below is read from this single model object rather than by fresh calls to the
        // store.
        final SecurityModel model = theStore.getModel();

        // Keyed by role name; a role missing from this map gets an empty global permission set in
        // the Role built below.
        final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments = model
            .getGlobalAssignments();
        // A role without default path permissions gets an empty set below, not null.
        final Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments = model
            .getDefaultPathAssignments();
        // Each role maps to a second map whose values are path permission sets; a role missing
        // here gets an empty map below.
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments = model
            .getPathAssignments();
        // Keyed by role name and taken from the model's role hierarchy; a missing role gets an
        // empty set below.
        final Map<String, Set<String>> roleRelations = model
            .getRoleHierarchy()
            .getRoleRelations();

        // No default is applied to this map below, so a role without an entry gets a null locking
        // principal in its Role.
        final Map<String, String> lockRelations = model
            .getRolesToLockingPrincipals();

        // A role is listed if its name is a key in any of the five maps, including the lock
        // relations. Sorting and then removing duplicates gives each
        // name once, in ascending order: keys {b, a} and {a, c} give a, b, c.
        final List<SecurityControl.Role> roles = Stream
            .of(
                globalAssignments.keySet().stream(),
                defaultPathAssignments.keySet().stream(),
                pathAssignments.keySet().stream(),
                roleRelations.keySet().stream(),
                lockRelations.keySet().stream())
            .flatMap(Function.identity())
            .sorted()
            .distinct()
            .map(
                roleName -> new RoleImpl(
                    roleName,
                    globalAssignments.getOrDefault(roleName, ImmutableEnumSet.empty()),
                    defaultPathAssignments.getOrDefault(roleName, ImmutableEnumSet.empty()),
                    pathAssignments.getOrDefault(roleName, Collections.emptyMap()),
                    roleRelations.getOrDefault(roleName, ImmutableSet.empty()),
                lockRelations.get(roleName)))
            .collect(Collectors.toList());

        // All work happens on the calling thread, so the returned future is already complete and
        // never fails once this line is reached.
        return CompletableFuture
            .completedFuture(new SecurityConfigurationImpl(
                model.getDefaultAnonymousRoles(),
                model.getDefaultNamedRoles(),
                roles,
                model.getIsolatedPaths()));
    }

    @Override
    public String toString() {
        // The class is final, so this always yields SecurityConfigurationService.
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public CompletionStage onRequest(Object session, Object request) {
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);
        // Void has no instances, so only a null request passes this cast; any other object throws
        // ClassCastException.
        return onRequest(session, (Void) request);
    }
}
