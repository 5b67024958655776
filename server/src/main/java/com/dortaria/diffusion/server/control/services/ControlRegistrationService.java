package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A server {@link Service} for registering control points. This allows control
 * points to be registered generically, without reference to the business
 * object represented by the control point. The registration is added to the
 * control point's pool for the specified control group.
 *
 * @param <T> the registration request type
 * @param <K> the registration parameters type
 *
 */
@Immutable
public final class ControlRegistrationService<T extends ControlRegistrationRequest<K>, K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements Service<T, Void, ClientSession> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ControlRegistrationService.class);

    private final TimeoutSupervisor supervisor;
    private final SessionsToControlPoints sessionsToControlPoints;

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry the service definition registry
     * @param controlRegistry           the control registry
     * @param timeoutSupervisor         the timeout supervisor
     * @param sessionsToControlPoints   the ongoing registrations
     * @param keyToControlPoint         the strategy to obtain a
     *                                  {@link ControlRegistry.ControlPoint} from a
     *                                  {@link ControlRegistrationParameters}
     */
    public ControlRegistrationService(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        TimeoutSupervisor timeoutSupervisor,
        SessionsToControlPoints sessionsToControlPoints,
        ParametersToControlPoint<K> keyToControlPoint) {

        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);

        this.supervisor = timeoutSupervisor;
        this.sessionsToControlPoints = sessionsToControlPoints;
    }

    @Override
    public CompletionStage<Void> onRequest(ClientSession client, T command) {
        final K registrationKey = command.getParameters();

        final ControlRegistry.ControlPoint point;
        try {
            point = getControlPoint(registrationKey);
        }
        catch (InvalidPathException e) {
            final String message = e.getMessage();
            LOG.warn("CONTROL_SERVICE_REGISTRATION_FAILURE", client, message);
            // A fresh InvalidPathException that carries only the message is returned, so the
            // original stack trace and cause stay in the log only.
            return CompletableFuture.failedFuture(new InvalidPathException(message));
        }
        catch (UnknownControlPointException e) {
            final I18nLogger.Translation translation =
                I18nUtils.formatMessage("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT", client, registrationKey);
            LOG.warn(translation, e);
            // The failure text is the translated message, a space, then the lookup exception's
            // detail.
            return CompletableFuture.failedFuture(
                new UnknownControlPointException(translation.getText() + " " + e.getMessage()));
        }

        final ServiceWiring serviceWiring = client.getServiceWiring();
        final Object attachment = getAttachment(registrationKey);
        // This locator is bound to this command's conversation ID, the attachment and the timeout
        // supervisor. The pool keeps it as the route back to the registering client.
        final ServiceLocator locator =
            createControlServiceLocator(
                supervisor,
                serviceWiring.getServiceLocator(),
                command.getConversationID(),
                attachment);
        // The same control group is used for the pool entry and for the session record, so a later
        // deregistration or disconnect finds both under one key.
        final ControlGroup controlGroup = registrationKey.getControlGroup();

        try {
            // The pool may reject the binding. That is reported as a HandlerConflictException, and
            // since nothing has yet been recorded for the session, no cleanup is needed on this
            // path.
            point.addToPool(controlGroup, serviceWiring, locator, attachment);
        }
        catch (ControlBindingException e) {
            final I18nLogger.Translation translation =
                I18nUtils.formatMessage("CONTROL_SERVICE_REJECTED_BINDING", client, registrationKey);
            final String message = translation.getText();
            LOG.warn(message, e);
            return CompletableFuture.failedFuture(new HandlerConflictException(message + " " + e.getMessage()));
        }

        // Save the control group <-> registration so it can be released in the case of client disconnect
        final AfterActionCompletableFuture<Void> result =
            new AfterActionCompletableFuture<>(() -> sessionsToControlPoints.add(serviceWiring, point, controlGroup));
        // The future completes with null because there is no response value. Recording the session
        // is left to the future's after-action, not done directly here.
        result.complete(null);
        return result;
    }
}
