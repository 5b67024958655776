/*
 * Handles a client session's request to register as a handler for a control point. The request's
 * parameters are resolved through the inherited getControlPoint. A service locator is then built
 * around the session's own locator, the request's conversation ID and an attachment derived from
 * the parameters. The session's wiring and that locator are added to the pool of the requested
 * control group. Only once that succeeds are the wiring, control point and group noted in
 * SessionsToControlPoints. Each failure is logged, reported to the callback with its own
 * ErrorReason, and returns before any later step runs.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistry.ControlPoint;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import net.jcip.annotations.Immutable;

/**
 * Generic control registration.
 *
 */
@Immutable
public final class ControlRegistrationService<T extends ControlRegistrationRequest<K>, K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<T, Void, ClientSession> {

    @Override
    public void onRequest(ClientSession session, T command, ServiceCallback<Void> callback) {
        K registrationKey = command.getParameters();
        ControlPoint controlPoint;

        // A bad path gives INVALID_PATH with the raw message. An unknown control point gives
        // COMMUNICATION_FAILURE with the translated text and the exception message separated by
        // one space. Either way nothing has been built or stored yet.
        try {
            controlPoint = getControlPoint(registrationKey);
        } catch (InvalidPathException e) {
            String reason = e.getMessage();
            LOG.warn("CONTROL_SERVICE_REGISTRATION_FAILURE", session, reason);
            callback.fail(ErrorReason.INVALID_PATH, reason);
            return;
        } catch (UnknownControlPointException e) {
            I18nLogger.Translation message =
                I18nUtils.formatMessage("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT", session, registrationKey);
            LOG.warn(message, e);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, message.getText() + ' ' + e.getMessage());
            return;
        }

        ServiceWiring wiring = session.getServiceWiring();
        // The same attachment object goes into both the locator and the pool entry.
        Object attachment = getAttachment(registrationKey);
        // The conversation ID comes from the registration request, so later calls made through
        // this locator belong to that conversation.
        ServiceLocator controlServiceLocator = createControlServiceLocator(
            timeoutSupervisor,
            wiring.getServiceLocator(),
            command.getConversationID(),
            attachment);

        ControlGroup group = registrationKey.getControlGroup();
        // A ControlBindingException means the pool refused the binding. It is reported as
        // HANDLER_CONFLICT before the session record is touched, so nothing has to be undone.
        try {
            controlPoint.addToPool(group, wiring, controlServiceLocator, attachment);
        } catch (ControlBindingException e) {
            I18nLogger.Translation message =
                I18nUtils.formatMessage("CONTROL_SERVICE_REJECTED_BINDING", session, registrationKey);
            LOG.warn(message.getText(), e);
            callback.fail(ErrorReason.HANDLER_CONFLICT, message.getText() + ' ' + e.getMessage());
            return;
        }
        // Recorded only after addToPool succeeds; deregistration removes the same triple of
        // wiring, control point and group.
        sessionsToControlPoints.add(wiring, controlPoint, group);
        callback.respond(null);
    }

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry where to find the {@link com.dortaria.diffusion.command.services.ServiceDefinition}
     *   for the request type that this callback is handling.
     * @param controlRegistry pointing at the tree of control handlers.
     * @param timeoutSupervisor for timing out outgoing requests.
     * @param sessionsToControlPoints where control points are noted for a session.
     * @param keyToControlPoint converting the request type that this callback is handling to a {@link ControlPoint}.
     */
    public ControlRegistrationService(ServiceDefinitionRegistry serviceDefinitionRegistry,
                        ControlRegistry controlRegistry,
                        TimeoutSupervisor timeoutSupervisor,
                        SessionsToControlPoints sessionsToControlPoints,
                        ParametersToControlPoint<K> keyToControlPoint) {
        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);
        this.timeoutSupervisor = timeoutSupervisor;
        this.sessionsToControlPoints = sessionsToControlPoints;
    }

    /**
     * Passed into each locator built here so that its outbound requests can be timed out.
     */
    private final TimeoutSupervisor timeoutSupervisor;
    private final SessionsToControlPoints sessionsToControlPoints;

    private static final I18nLogger LOG = I18nLogger.getLogger(ControlRegistrationService.class);
}
