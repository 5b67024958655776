/*
 * Maps authenticator registration parameters to the global AUTHENTICATOR control point named in
 * them, once the caller holds both the REGISTER_HANDLER and AUTHENTICATE global permissions. The
 * override takes generic registration parameters, checks the permissions, casts the parameters and
 * delegates to the typed overload. That overload checks the permissions again and then performs
 * the registry lookup.
 */
package com.dortaria.diffusion.server.control.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.AUTHENTICATE;
import static com.dortaria.diffusion.client.types.GlobalPermission.REGISTER_HANDLER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.AUTHENTICATOR;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistry.ControlPoint;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Analyse {@link AuthenticatorRegistrationParameters authenticator parameters}
 * to determine the control point they refer to.
 *
 */
@Immutable
public final class AuthenticatorParametersToControlPoint extends ParametersToControlPoint {

    @GlobalPermissions({
        REGISTER_HANDLER,
        AUTHENTICATE
    })
    /*package*/ControlPoint toControlPoint(
        ControlRegistry controlRegistry,
        ServiceDefinition<?, ?> command,
        AuthenticatorRegistrationParameters parameters)
        throws UnknownControlPointException {

        // Runs before the lookup, so the registry is only queried once this check has returned.
        AccessControl.check(permissions);

        // The lookup uses the AUTHENTICATOR service definition and the name carried in the
        // parameters.
        return controlRegistry.getGlobalControlPoint(AUTHENTICATOR, parameters.getName());
    }

    @Override
    String describeType() {
        // Text naming this kind of parameters.
        return "authenticator registration";
    }

    @Override
    @GlobalPermissions({
        REGISTER_HANDLER,
        AUTHENTICATE
    })
    /*package*/ ControlPoint toControlPoint(
        ControlRegistry controlRegistry,
        ServiceDefinition command,
        ControlRegistrationParameters parameters)
        throws UnknownControlPointException {

        AccessControl.check(permissions);

        // Parameters that are not AuthenticatorRegistrationParameters fail this cast with a
        // ClassCastException.
        return toControlPoint(controlRegistry, command, (AuthenticatorRegistrationParameters) parameters);
    }

    /**
     * Holds the same two permissions as the annotations, as a set for the runtime check.
     */
    private static final ImmutableEnumSet<GlobalPermission> permissions = ImmutableEnumSet.of(AUTHENTICATE, REGISTER_HANDLER);

}
