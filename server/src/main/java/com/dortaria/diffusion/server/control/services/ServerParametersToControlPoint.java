/*
 * Maps server scoped registration parameters to the service's global control point once the caller
 * passes an access check. The lookup is the same as for message receivers, and the two differ only
 * in the permission set and the type description.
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
 * Finds the server-scoped control point of a service.
 */
@Immutable
public final class ServerParametersToControlPoint extends ParametersToControlPoint<ControlRegistrationParameters> {

    /**
     * Adds CONTROL_SERVER to the handler registration permission and matches the annotation below,
     * so the set and the annotation must be changed together.
     */
    private static final ImmutableEnumSet<GlobalPermission> PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER, GlobalPermission.CONTROL_SERVER);

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.CONTROL_SERVER})
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition definition,
        ControlRegistrationParameters parameters) throws UnknownControlPointException {
        // The check comes first, so the registry is never consulted for a caller that fails it.
        AccessControl.check(PERMISSIONS);
        // The parameters are ignored: any server scoped registration of a service gets the single
        // global point of that service definition.
        return registry.getGlobalControlPoint(definition);
    }

    @Override
    String describeType() {
        return "server scoped control registration";
    }
}
