package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

/**
 * Finds the control point that registration parameters refer to, checking
 * that the caller may register there.
 *
 * @param <K> the type of the registration parameters
 */
public abstract class ParametersToControlPoint<K extends ControlRegistrationParameters> {

    /**
     * @param registry the control registry
     * @param definition the service the handler handles
     * @param parameters the registration parameters
     * @return the control point
     * @throws UnknownControlPointException if there is no such control point
     */
    abstract ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition definition,
        ControlRegistrationParameters parameters) throws UnknownControlPointException;

    /**
     * @return what kind of registration this is, for messages
     */
    abstract String describeType();

    @Override
    public String toString() {
        return describeType();
    }
}
