/*
 * Maps message receiver registration parameters to the service's global control point after an
 * access check. Through toString in the base class, describeType supplies the text that
 * AbstractControlRegistration puts in its unknown service message.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Finds the control point of a message receiving service.
 */
@Immutable
public final class MessageReceiverParametersToControlPoint
    extends ParametersToControlPoint<ControlRegistrationParameters> {

    /**
     * Built once and shared by every call, this set holds the same permission as the
     * GlobalPermissions annotation below, so a change to one needs the same change to the other.
     */
    private static final ImmutableEnumSet<GlobalPermission> PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition definition,
        ControlRegistrationParameters parameters) throws UnknownControlPointException {
        // The check runs before the registry lookup, so a caller that fails it never obtains a
        // control point.
        AccessControl.check(PERMISSIONS);
        // The parameters are not used; the control point depends only on the service definition.
        return registry.getGlobalControlPoint(definition);
    }

    @Override
    String describeType() {
        return "message receiver control registration";
    }
}
