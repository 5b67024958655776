/*
 * Handles a peer's request to deliver a messaging.send command to one session on this server. The
 * recipient is looked up in the client sessions; if it is absent, the result fails at once with
 * NoSuchSessionException. Otherwise the converted request is sent over the recipient's own service
 * wiring, and a supervisor timer cancels that send if it is still pending at the outbound request
 * limit. The handle stage stops the timer and turns any failure into an ErrorReasonException that
 * carries the mapped error reason.
 */
package com.dortaria.diffusion.messaging.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Directly sends a messaging.send command to a client known to be connected to the peer.
 * <b>Thread safety</b>: Immutable.
 */
@Immutable
public final class PeerMessagingSendClientService
    implements Service<MessagingClientSendRequest, MessagingResponse, Object> {
    private static final I18nLogger LOG = I18nLogger.getLogger(PeerMessagingSendClientService.class);

    private final ClientSessions clientSessions;
    private final TimeoutSupervisor supervisor;

    /**
     * Constructor.
     *
     * @param clientSessions    the active client sessions
     * @param supervisor        the timeout supervisor
     */
    public PeerMessagingSendClientService(ClientSessions clientSessions, TimeoutSupervisor supervisor) {
        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
    }

    @Override
    public CompletionStage<MessagingResponse> onRequest(Object session, MessagingClientSendRequest request) {
        SessionId recipientSession = request.getSessionId();

        // A null result means the session is not registered here, so nothing is sent and no timer
        // is scheduled.
        InternalClient recipient = clientSessions.getInternalClient(recipientSession);
        if (recipient == null) {
            I18nLogger.Translation translation =
                I18nUtils.formatMessage(
                    "Failure to forward message on path '{}' to session '{}' because it no longer exists.",
                    request.getPath(),
                    recipientSession);
            LOG.debug(translation);
            // The exception reuses the translated log text, so the debug log and the caller's
            // error show the same message.
            return CompletableFuture.failedFuture(new NoSuchSessionException(translation.getText()));
        }

        // The identity operator hands the request to the wiring unchanged.
        CompletableFuture<MessagingResponse> result =
            recipient
                .getServiceWiring()
                .getServiceLocator()
                .obtainService(CommonServices.MESSAGING_SEND)
                .sendCommand(request.asMessagingSendRequest(), UnaryOperator.identity());
        // If the timer fires first, cancel(true) completes result with a CancellationException.
        // The handle stage below then reports it through the same failure path as any other error.
        Cancellable scheduledTimeout =
            supervisor.scheduleTimeout(now -> result.cancel(true), TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

        return result.handle((response, ex) -> {
            // Stopping the timer on both outcomes keeps it from staying scheduled until its
            // deadline after the send has finished.
            scheduledTimeout.cancel();
            if (ex != null) {
                I18nLogger.Translation translation =
                    I18nUtils
                        .formatMessage(
                            "Failure to forward message on path '{}' to session '{}'.",
                            request.getPath(),
                            recipientSession);
                LOG.debug(translation, ex);
                // Throwing CompletionException inside handle completes the returned stage
                // exceptionally with the ErrorReasonException as its cause. The text is the
                // translated message followed by the original exception's message.
                throw new CompletionException(
                    new ErrorReasonException(
                        ErrorReasonException.serviceExceptionToErrorReason(ex),
                        translation.getText() + " " + ex.getMessage()));
            }

            // The guard skips building the debug call's arguments when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response from session '{}' on message path '{}'.", recipientSession, request.getPath());
            }

            return response;
        });
    }
}
