/*
 * Looks up the client session named in a cluster peer's request and forwards the message to it
 * through that client's own messaging send service, then relays the client's response or failure
 * to the peer's callback. If the session is not found, the request fails at once with
 * NO_SUCH_SESSION and nothing is sent. A supervisor timeout is armed for each forwarded send and
 * cancelled from the completion handler, so the callback is completed exactly once, either on
 * completion or on timeout.
 */
package com.dortaria.diffusion.messaging.clustering;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Forwards a message received from a cluster peer to a connected client session.
 */
@Immutable
public final class PeerMessagingSendClientService implements CommandService<MessagingClientSendRequest,
    MessagingResponse,
    Object> {
    private static final I18nLogger LOG = I18nLogger.getLogger(PeerMessagingSendToFilterService.class);

    private final ClientSessions clientSessions;
    private final TimeoutSupervisor supervisor;

    /**
     * @param clientSessions connected clients registry
     * @param supervisor schedules timeout callbacks
     */
    public PeerMessagingSendClientService(ClientSessions clientSessions, TimeoutSupervisor supervisor) {
        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
    }

    @Override
    public void onRequest(
        Object session,
        MessagingClientSendRequest request,
        ServiceCallback<MessagingResponse> callback) {

        SessionId recipientSession = request.getSessionId();

        // A null result means no such session is connected here, for example because it closed
        // after the peer sent the request.
        InternalClient recipient = clientSessions.getInternalClient(recipientSession);
        if (recipient == null) {
            I18nLogger.Translation translation = I18nUtils.formatMessage(
                "Failure to forward message on path '{}' to session '{}' because it no longer exists.",
                request.getPath(),
                recipientSession
                );
            LOG.debug(translation);
            // Fails the callback and returns without sending, so no timeout is ever scheduled for
            // a missing recipient.
            callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
            return;
        }

        // Converts the peer request into a plain messaging send request; the identity operator
        // passes the client's response through unchanged.
        CompletableFuture<MessagingResponse> result = recipient.getServiceWiring().getServiceLocator()
            .obtainService(CommonServices.MESSAGING_SEND)
            .sendCommand(request.asMessagingSendRequest(), UnaryOperator.identity());

        // After OUTBOUND_REQUEST_TIMEOUT milliseconds the pending future is cancelled, which
        // completes it exceptionally, so the handler below still runs and fails the callback
        // instead of leaving the peer waiting.
        Cancellable scheduledTimeout = supervisor.scheduleTimeout(
            now -> result.cancel(true),
            TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
            TimeUnit.MILLISECONDS);

        result.whenComplete((response, ex) -> {
            // Runs on every outcome, including the cancellation caused by the timeout itself, so a
            // completed send leaves no scheduled task behind.
            scheduledTimeout.cancel();
            if (ex != null) {
                I18nLogger.Translation translation = I18nUtils.formatMessage(
                    "Failure to forward message on path '{}' to session '{}'.",
                    request.getPath(),
                    recipientSession);
                LOG.debug(translation, ex);
                // The error reason is derived from the exception, and the text joins the
                // translated message and the exception message with a single space.
                callback.fail(
                    ErrorReasonException.serviceExceptionToErrorReason(ex),
                    translation.getText() + ' ' + ex.getMessage());
                return;
            }
            // Skips building the debug call when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "Received response from session '{}' on message path '{}'.",
                    recipientSession,
                    request.getPath());
            }
            callback.respond(response);
        });
    }
}
