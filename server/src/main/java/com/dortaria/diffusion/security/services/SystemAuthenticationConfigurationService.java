/*
 * Answers a request for the system authentication configuration by reading the system
 * authentication store's model and copying it into a SystemAuthenticationConfiguration, returned
 * as an already completed future. A caller must first pass the VIEW_SECURITY check; the untyped
 * onRequest repeats that check and casts the request to Void. Stored principals become
 * SystemPrincipal values, and each property validator becomes either a values or a matches
 * validation depending on its type. The anonymous action and the roles for anonymous sessions are
 * copied from the model unchanged.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * This service supports configuration of system authentication.
 * <p>
 * It receives requests to get the system authentication configuration and
 * returns an instance of
 * {@link SystemAuthenticationControl.SystemAuthenticationConfiguration}.
 */
@ThreadSafe
public class SystemAuthenticationConfigurationService implements Service {

    /** The system authentication store. */
    private final SystemAuthenticationStore theStore;

    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    /**
     * Constructor.
     *
     * @param store
     *            the system authentication store
     */
    public SystemAuthenticationConfigurationService(SystemAuthenticationStore store) {
        theStore = store;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public CompletionStage<SystemAuthenticationControl.SystemAuthenticationConfiguration> onRequest(
        Object session,
        Void request) {

        // The model is not read until AccessControl.check has returned.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);

        final SystemAuthenticationModel model = theStore.getModel();

        // Used here only to size the list below.
        final Collection<Principal> principals = model.getPrincipals().values();
        // The list ends up with one entry per principal, in the iteration order of the model's
        // principals map.
        final List<SystemAuthenticationControl.SystemPrincipal> systemPrincipals =
                new ArrayList<>(principals.size());
        // Each principal keeps its name and roles; an empty locking principal Optional becomes
        // null in the SystemPrincipalImpl.
        for(Principal principal : model.getPrincipals().values()) {
            systemPrincipals.add(
                    new SystemPrincipalImpl(
                            principal.getName(),
                            principal.getRoles(),
                            principal.getLockingPrincipal().orElse(null)));
        }

        // Each entry pairs a key with one validator; the keys are copied unchanged into the result
        // map.
        final Map<String, PropertyValidation.Validator> properties = model.getPropertyValidation().getValidators();
        // Presized to the number of validators; as a HashMap it keeps no order from the model.
        final Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties =
                new HashMap<>(properties.size());

        // A SetValidator becomes a values validation holding its set. The else branch treats every
        // other validator as a RegexValidator and wraps its regex in a matches validation; a
        // validator of any other type makes that cast throw ClassCastException.
        properties.forEach((key, value) -> {
            if(value instanceof PropertyValidation.Validator.SetValidator) {
                trustedClientProposedProperties.put(
                        key,
                        new ValuesSessionPropertyValidationImpl(
                                ((PropertyValidation.Validator.SetValidator) value).getSet()));
            }
            else {
                trustedClientProposedProperties.put(
                        key,
                        new MatchesSessionPropertyValidationImpl(
                                ((PropertyValidation.Validator.RegexValidator) value).getRegex()));
            }
        });

        // Everything is computed on the calling thread, so the returned future is already
        // complete.
        return CompletableFuture
                .completedFuture(new SystemAuthenticationConfigurationImpl(
                        systemPrincipals,
                        model.getAnonymousAction(),
                        model.getRolesForAnonymousSessions(),
                        trustedClientProposedProperties));
    }

    @Override
    public String toString() {
        // This class is not final, so a subclass would report its own simple name here.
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
