/*
 * Answers a request to view the system authentication configuration. After the VIEW_SECURITY check
 * it reads the model from the store and copies each principal into a client-facing principal with
 * its name, roles and optional locking principal. It also turns each session property validator
 * into either a value-set or a regex validation, keyed by property name. The response carries the
 * model's anonymous-connection action and the roles given to anonymous sessions. The untyped
 * onRequest casts the request to Void and delegates to the typed one.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.common.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.security.common.SystemPrincipalImpl;
import com.dortaria.diffusion.security.common.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Service for retrieving system authentication configuration.
 *
 */
@ThreadSafe
public class SystemAuthenticationConfigurationService
    implements CommandService {
  /**
   * Read once per request through getModel. Nothing from the model is kept between calls.
   */
  private final SystemAuthenticationStore theStore;

  private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

  /**
   * Constructor.
   *
   * @param store holds the security configuration model
   */
  public SystemAuthenticationConfigurationService(
      SystemAuthenticationStore store) {
    theStore = store;
  }

  @GlobalPermissions({GlobalPermission.VIEW_SECURITY})
  public void onRequest(
      final Object from,
      Void request,
      final CommandService.ServiceCallback<SystemAuthenticationControl.SystemAuthenticationConfiguration> callback) {
    AccessControl.check(VIEW_SECURITY_PERMISSIONS);

    // Get the model
    final SystemAuthenticationModel model = theStore.getModel();

    // Materialise the principals
    final Collection<Principal> principals = model.getPrincipals().values();

    // Presized to the principal count. Entries follow the iteration order of the principals map's
    // values.
    final List<SystemAuthenticationControl.SystemPrincipal> systemPrincipals =
        new ArrayList<>(principals.size());
    for (Principal principal : model.getPrincipals().values()) {
      // An absent locking principal is passed as null rather than as an Optional.
      systemPrincipals.add(
          new SystemPrincipalImpl(
              principal.getName(),
              principal.getRoles(),
              principal.getLockingPrincipal().orElse(null)));
    }

    // Materialise the session property validation
    final Map<String, PropertyValidation.Validator> properties =
        model.getPropertyValidation().getValidators();
    // One entry per validator, keyed by the same property names as the validator map.
    final Map<String, SystemAuthenticationControl.SessionPropertyValidation>
        trustedClientProposedProperties = new HashMap<>(properties.size());
    properties.forEach(
        (key, value) -> {
          // A set validator becomes a values-based validation built from its set.
          if (value instanceof PropertyValidation.Validator.SetValidator) {
            trustedClientProposedProperties.put(
                key,
                new ValuesSessionPropertyValidationImpl(
                    ((PropertyValidation.Validator.SetValidator) value).getSet()));
          }
          else {
            // Any validator that is not a SetValidator is cast to RegexValidator, so a validator
            // of another kind would raise ClassCastException here.
            trustedClientProposedProperties.put(
                key,
                new MatchesSessionPropertyValidationImpl(
                    ((PropertyValidation.Validator.RegexValidator) value).getRegex()));
          }
        });

    callback.respond(
        new SystemAuthenticationConfigurationImpl(
            systemPrincipals,
            model.getAnonymousAction(),
            model.getRolesForAnonymousSessions(),
            trustedClientProposedProperties));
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
    // ClassCastException.
    onRequest(from, (Void) request, callback);
  }
}
