/*
 * Handles a client session's request to withdraw from a control point. The inherited
 * getControlPoint resolves the parameters to a control point; if that fails, the error is logged
 * and reported to the callback and no state changes. On success, the session's service wiring
 * leaves the pool for the requested control group. The same wiring, control point and group are
 * then removed from the SessionsToControlPoints record, and the response carries no value.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.ControlRegistry.ControlPoint;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

/**
 * Generic control deregistration.
 *
 */
@Immutable
public final class ControlDeregistrationService<K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<K, Void, ClientSession> {

    @Override
    public void onRequest(ClientSession session, K parameters, ServiceCallback<Void> callback) {
        ControlPoint controlPoint;

        // Resolution failures are split by cause. A bad path gives INVALID_PATH with the exception
        // message as the reason. An unknown control point gives COMMUNICATION_FAILURE with the
        // translated text and the exception message joined by one space. Each branch returns
        // early, so the pool and the session record are left untouched.
        try {
            controlPoint = getControlPoint(parameters);
        } catch (InvalidPathException e) {
            String reason = e.getMessage();
            LOG.warn("CONTROL_SERVICE_REGISTRATION_FAILURE", session, reason);
            callback.fail(ErrorReason.INVALID_PATH, reason);
            return;
        } catch (UnknownControlPointException e) {
            I18nLogger.Translation message =
                I18nUtils.formatMessage("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT", session, parameters);
            LOG.warn(message, e);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, message.getText() + ' ' + e.getMessage());
            return;
        }

        ServiceWiring wiring = session.getServiceWiring();
        ControlGroup group = parameters.getControlGroup();
        // The wiring and group pick the pool entry to drop, and the same two values key the
        // session record below, so both must match what registration stored.
        controlPoint.removeFromPool(group, wiring);

        sessionsToControlPoints.remove(wiring, controlPoint, group);
        // A Void response can only carry null.
        callback.respond(null);
    }

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry where to find the {@link com.dortaria.diffusion.command.services.ServiceDefinition}
     *   for the request type that this callback is handling.
     * @param controlRegistry pointing at the tree of control handlers.
     * @param sessionsToControlPoints where control points are noted for a session.
     * @param keyToControlPoint converting the request type that this callback is handling to a {@link ControlPoint}.
     */
    public ControlDeregistrationService(ServiceDefinitionRegistry serviceDefinitionRegistry,
                        ControlRegistry controlRegistry,
                        SessionsToControlPoints sessionsToControlPoints,
                        ParametersToControlPoint<K> keyToControlPoint) {
        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);
        // Kept so that each successful deregistration can clear the entry noted for this session.
        this.sessionsToControlPoints = sessionsToControlPoints;
    }

    private final SessionsToControlPoints sessionsToControlPoints;

    private static final I18nLogger LOG = I18nLogger.getLogger(ControlDeregistrationService.class);
}
