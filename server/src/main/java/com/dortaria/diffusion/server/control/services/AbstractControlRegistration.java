package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.List;

/**
 * Base of the services that register and deregister control handlers.
 *
 * @param <K> the type of the registration parameters
 */
abstract class AbstractControlRegistration<K extends ControlRegistrationParameters> {

    private final ServiceDefinitionRegistry serviceDefinitionRegistry;
    private final ControlRegistry controlRegistry;
    private final ParametersToControlPoint<K> parametersToControlPoint;

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry the services by identifier
     * @param controlRegistry the control registry
     * @param parametersToControlPoint finds the control point of the parameters
     */
    AbstractControlRegistration(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        ParametersToControlPoint<K> parametersToControlPoint) {
        this.serviceDefinitionRegistry = serviceDefinitionRegistry;
        this.controlRegistry = controlRegistry;
        this.parametersToControlPoint = parametersToControlPoint;
    }

    /**
     * @param parameters registration parameters
     * @return their control point
     * @throws InvalidPathException if the parameters name an invalid path
     * @throws UnknownControlPointException if there is no such control point
     */
    final ControlRegistry.ControlPoint getControlPoint(K parameters)
        throws InvalidPathException, UnknownControlPointException {
        final ServiceDefinition<?, ?> definition = serviceDefinitionRegistry.getService(parameters.getServiceId());
        if (definition == null) {
            throw new UnknownControlPointException(
                "Unknown service " + parameters.getServiceId() + " for " + parametersToControlPoint);
        }
        return parametersToControlPoint.toControlPoint(controlRegistry, definition, parameters);
    }

    /**
     * @param parameters registration parameters
     * @return the object bound with the handler: the list of session properties that go with each
     *         request to it, which a handler on a path asks for and others do not
     */
    final Object getAttachment(K parameters) {
        return parameters instanceof TopicControlRegistrationParameters topic ? topic.getSessionProperties() : List.of();
    }

    /**
     * @param supervisor times out calls to the handler
     * @param serviceLocator the locator of the handler's session
     * @param conversationId the conversation through which the handler is called
     * @param attachment the object bound with the handler
     * @return the locator through which the handler is called
     */
    static ServiceLocator createControlServiceLocator(
        TimeoutSupervisor supervisor,
        ServiceLocator serviceLocator,
        ConversationId conversationId,
        Object attachment) {
        return new ControlServiceLocator(supervisor, serviceLocator, conversationId);
    }
}
