/*
 * Answers a request to view the security configuration. After checking the VIEW_SECURITY global
 * permission, it takes the current model from the store and gathers every role name that appears
 * as a key in the global, default-path or path assignment tables or in the role hierarchy. It then
 * builds one role per name from those tables and the locking-principal map. The untyped onRequest
 * casts its request and delegates to the typed one, so both entry points run the same permission
 * check before any model is read.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.java7.Functions;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Service for retrieving security configuration.
 *
 */
@ThreadSafe
public final class SecurityConfigurationService implements CommandService {
  /**
   * Source of the SecurityModel. getModel is called once per request, so each response reflects
   * whatever the store holds at that moment.
   */
  private final SecurityStore theStore;

  /**
   * Shared permission set passed to AccessControl.check by both onRequest overloads.
   */
  private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

  /**
   * Constructor.
   * @param store holds the security configuration model
   */
  public SecurityConfigurationService(
      SecurityStore store) {
    theStore = store;
  }

  @GlobalPermissions({GlobalPermission.VIEW_SECURITY})
  public void onRequest(
      final Object from,
      final Void request,
      final CommandService.ServiceCallback<SecurityControl.SecurityConfiguration> callback) {
    // The permission check is made before the store is read.
    AccessControl.check(VIEW_SECURITY_PERMISSIONS);

    // Get the model
    final SecurityModel model = theStore.getModel();

    // Get the junction tables.
    final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments =
        model.getGlobalAssignments();
    final Map<String, ImmutableEnumSet<PathPermission>>
        defaultPathAssignments = model.getDefaultPathAssignments();
    // Keyed by role name and then by path. A role absent here is given an empty map below.
    final Map<String, Map<String, ImmutableEnumSet<PathPermission>>>
        pathAssignments = model.getPathAssignments();
    final Map<String, Set<String>> roleRelations =
        model.getRoleHierarchy().getRoleRelations();
    // The keys of this map are not streamed below, so a name found only here does not become a
    // role. For listed roles, get yields null when no locking principal is recorded. For example,
    // global keys ADMIN and CLIENT plus hierarchy keys ADMIN and OPERATOR give roles ADMIN,
    // CLIENT, OPERATOR in that order, and OPERATOR's assignment sets are all empty.
    final Map<String, String> lockRelations =
        model.getRolesToLockingPrincipals();

    // Work out the full set of roles from the various keys of the junction
    // tables, since it is possible that a role may have no assignments
    // but may have some relations
    final List<SecurityControl.Role> roles =
        Stream.of(globalAssignments.keySet().stream(),
                  defaultPathAssignments.keySet().stream(),
                  pathAssignments.keySet().stream(),
                  roleRelations.keySet().stream())
            .flatMap(Functions.identity())
            // Make into a sorted, distinct sequence
            .sorted()
            .distinct()
            // Materialise roles for each distinct sorted name
            .map(
                roleName -> new RoleImpl(
                    roleName,
                    globalAssignments.getOrDefault(
                        roleName,
                        ImmutableEnumSet.empty()),
                    defaultPathAssignments.getOrDefault(
                        roleName,
                        ImmutableEnumSet.empty()),
                    pathAssignments.getOrDefault(
                        roleName,
                        Collections.emptyMap()),
                    roleRelations.getOrDefault(
                        roleName,
                        ImmutableSet.empty()),
                    lockRelations.get(roleName)))
            .collect(Collectors.toList());

    // The default anonymous roles, default named roles and isolated paths come straight from the
    // model. Only the role list is rebuilt here.
    callback.respond(
        new SecurityConfigurationImpl(
            model.getDefaultAnonymousRoles(),
            model.getDefaultNamedRoles(),
            roles,
            model.getIsolatedPaths()));
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  @Override
  @GlobalPermissions({GlobalPermission.VIEW_SECURITY})
  public void onRequest(Object from, Object request, CommandService.ServiceCallback callback) {
    AccessControl.check(VIEW_SECURITY_PERMISSIONS);
    // Casts the untyped request to Void, so a non-null request object fails with
    // ClassCastException, while null passes through.
    onRequest(from, (Void) request, callback);
  }
}
