package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The topic parameters to control point lookup strategy.
 *
 * @see ParametersToControlPoint
 * @see ControlRegistrationParameters
 */
@Immutable
public final class TopicParametersToControlPoint extends ParametersToControlPoint {

    /**
     * These are the permission sets for the two toControlPoint overloads. Each holds only
     * REGISTER_HANDLER.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_1 = ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_2 = ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Finds a specific control point for a topic node.
     *
     * @param registry the global path based registry
     * @param serviceDefinition the service to find the control point
     * @param parameters the control point registration parameters object
     * @return the matching local path based registry and control point
     * @throws UnknownControlPointException as appropriately
     */
    @SuppressWarnings("unchecked")
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition<?, ?> serviceDefinition,
        TopicControlRegistrationParameters parameters) throws UnknownControlPointException {

        // The check runs before any registry lookup, so a caller without REGISTER_HANDLER learns
        // nothing about registered paths.
        AccessControl.check(__DIFFUSION_PERMISSIONS_1);
        // The lookup is two-level: first the path registry for this service definition, then the
        // control point for the topic path. UnknownControlPointException is not caught here and
        // passes to the caller.
        final ControlRegistry.PathControlPoints<?, ?> pathControlPoints = registry.getPathControlPoints(serviceDefinition);
        return pathControlPoints.get(parameters.getPath());
    }

    @Override
    String describeType() {
        return "topic node scoped control registration";
    }

    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition definition,
        ControlRegistrationParameters parameters) throws UnknownControlPointException {

        AccessControl.check(__DIFFUSION_PERMISSIONS_2);
        // The parameters must be TopicControlRegistrationParameters, or this throws
        // ClassCastException. A call entering here is permission-checked in both overloads.
        return toControlPoint(registry, definition, (TopicControlRegistrationParameters) parameters);
    }
}
