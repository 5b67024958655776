/*
 * Handles a client's request to remove its registration from a control point. The point is
 * resolved from the request parameters by the inherited lookup strategy. If the lookup fails, a
 * warning is logged and a failed future is returned. Otherwise the session's service wiring is
 * taken out of the point's pool for the requested control group, and the session-to-point record
 * is dropped. The result is an already-completed future carrying null.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A server {@link Service} for deregistering control points. This allows
 * control points to be deregistered generically, without reference to the
 * business object represented by the control point.
 *
 * @param <K> the registration parameters type
 *
 */
@Immutable
public final class ControlDeregistrationService<K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements Service<K, Void, ClientSession> {

    /**
     * Used only for the warnings logged when the control point cannot be resolved.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(ControlDeregistrationService.class);

    /**
     * Map of session to control points.
     */
    private final SessionsToControlPoints sessionsToControlPoints;

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry the service definition registry
     * @param controlRegistry           the control registry
     * @param sessionsToControlPoints   the ongoing registrations
     * @param keyToControlPoint         the strategy to obtain a
     *                                  {@link ControlRegistry.ControlPoint} from a
     *                                  {@link ControlRegistrationParameters}
     */
    public ControlDeregistrationService(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        SessionsToControlPoints sessionsToControlPoints,
        ParametersToControlPoint<K> keyToControlPoint) {

        // The parent keeps the registries and the parameters-to-point strategy that
        // getControlPoint uses below.
        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);
        this.sessionsToControlPoints = sessionsToControlPoints;
    }

    /**
     * Runs synchronously: every path returns a future that is already complete, either failed or
     * holding null.
     */
    @Override
    public CompletionStage<Void> onRequest(ClientSession client, K parameters) {

        final ControlRegistry.ControlPoint point;
        try {
            // Can throw either of the two lookup exceptions caught below, and neither ends up
            // thrown from this method.
            point = getControlPoint(parameters);
        }
        catch (InvalidPathException e) {
            final String message = e.getMessage();
            LOG.warn("CONTROL_SERVICE_REGISTRATION_FAILURE", client, message);
            // The original exception is passed back unchanged, so the requester sees the same
            // message that was logged.
            return CompletableFuture.failedFuture(e);
        }
        catch (UnknownControlPointException e) {
            // The logged text names the client and the parameters that could not be matched to a
            // point.
            final I18nLogger.Translation translation =
                I18nUtils.formatMessage("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT", client, parameters);
            LOG.warn(translation, e);
            // The requester gets a COMMUNICATION_FAILURE whose message is the translated text, a
            // space, then the cause's message, for example "T" and "M" become "T M".
            return CompletableFuture.failedFuture(
                new ErrorReasonException(ErrorReason.COMMUNICATION_FAILURE, translation.getText() + " " + e.getMessage()));
        }

        final ServiceWiring serviceWiring = client.getServiceWiring();
        final ControlGroup controlGroup = parameters.getControlGroup();
        // The same wiring and control group are used as keys for both removals, so they must match
        // the values recorded at registration.
        point.removeFromPool(controlGroup, serviceWiring);
        // Dropping the record keeps the registration from being released a second time when the
        // client disconnects.
        sessionsToControlPoints.remove(serviceWiring, point, controlGroup);

        return ConcurrencyUtilities.nullCompletedFuture();
    }
}
