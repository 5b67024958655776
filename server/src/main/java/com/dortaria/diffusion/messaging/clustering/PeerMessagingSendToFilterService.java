/*
 * Handles a peer's request to send a message to every local session that matches a session filter.
 * The filter is parsed into a query that excludes the OTHER, MQTT and REST client types, and each
 * matching session gets its own messaging.send. As each send completes, a FilterResponse with the
 * session id and either the response or an error reason is sent one-way back to the requesting
 * peer session under the request's conversation id. The returned match count completes
 * immediately, before any send finishes, and one shared timer cancels any sends still pending at
 * the outbound request limit.
 */
package com.dortaria.diffusion.messaging.clustering;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Sends a messaging.send command to all clients matching a filter on a peer.
 *
 * <b>Thread safety</b>: Immutable.
 */
@Immutable
public final class PeerMessagingSendToFilterService
    implements Service<MessagingClientFilterSendRequest, Integer, ClusterPeerSession> {
    private final SessionIndex sessionIndex;
    private final TimeoutSupervisor supervisor;
    /**
     * Resolved once at construction for FILTER_RESPONSE. On each request it yields a reference for
     * the local client type and the requesting peer's protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;

    /**
     * Constructor.
     *
     * @param supervisor        the timeout supervisor
     * @param sessionIndex      the session index
     * @param serviceLocator    the oneway service references currently available locally
     */
    public PeerMessagingSendToFilterService(
            TimeoutSupervisor supervisor,
            SessionIndex sessionIndex,
            OneWayServiceLocator serviceLocator) {
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        this.serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    @Override
    public CompletionStage<Integer> onRequest(
            ClusterPeerSession session,
            MessagingClientFilterSendRequest request) {

        Query<SessionProperties> query;
        try {
            // A filter that fails to parse is not reported as an error: the peer gets a count of 0
            // and no FilterResponse messages.
            query = sessionIndex.parseQueryExcluding(request.getFilter(), ClientType.OTHER, ClientType.MQTT, ClientType.REST);
        } catch (ParseQueryException ex) {
            return CompletableFuture.completedFuture(0);
        }
        Set<ClientSession> matches = sessionIndex.evaluateClientSessions(query);

        // One request object is built once and shared by every send.
        MessagingSendRequest sendRequest =
            new MessagingSendRequest(request.getPath(), request.getDataType(), request.getRequest());

        OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference =
            serviceReferenceFactory.referenceFor(ConnectionTypeProvider.clientType(), session.getProtocolVersion());
        List<CompletableFuture<MessagingResponse>> futureResults =
            matches
                .stream()
                .map(client -> {
                    CompletableFuture<MessagingResponse> result =
                        client
                            .getServiceWiring()
                            .getServiceLocator()
                            .obtainService(CommonServices.MESSAGING_SEND)
                            .sendCommand(sendRequest, UnaryOperator.identity());
                    // The response chain is fire-and-forget, and the raw send future is what goes
                    // into the list, so the timer cancels the sends themselves. On failure or
                    // cancellation, exceptionally receives a CompletionException wrapping the real
                    // cause, hence getCause(), and sends an error FilterResponse in place of a
                    // success one.
                    result
                        .thenApply(response -> successResponse(request, client, response))
                        .exceptionally(ex -> errorResponse(request, client,
                            ErrorReasonException.serviceExceptionToErrorReason(ex.getCause())))
                        .thenAccept(filterResponse -> serviceReference.sendOneWay(session, filterResponse));
                    return result;
                })
                .collect(Collectors.toList());

        // When the timer fires, cancel(true) is called on every future in the list. Futures that
        // have already completed are left as they are, so only sends still pending end as
        // cancellations.
        Cancellable timeout =
            supervisor.scheduleTimeout(
                now -> futureResults.forEach(future -> future.cancel(true)),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);
        // The timer is cancelled once every send has completed, normally or not. With no matches
        // the array is empty and allOf completes at once.
        CompletableFuture.allOf(futureResults.toArray(new CompletableFuture[0]))
            .whenComplete((ignored, ex) -> timeout.cancel());

        // The count is the number of matches at query time, not the number of deliveries.
        // Per-session outcomes reach the peer separately as FilterResponse messages.
        return CompletableFuture.completedFuture(matches.size());
    }

    /**
     * Builds the reply for a completed send; it differs from errorResponse only in carrying the
     * response rather than an error reason.
     */
    private static FilterResponse successResponse(
        MessagingClientFilterSendRequest request,
        ClientSession client,
        MessagingResponse response) {

        return
            new FilterResponse(
                request.getConversationId(),
                client.getSessionId(),
                response);
    }

    /**
     * Builds the reply for a failed or cancelled send, carrying the error reason mapped from the
     * send's cause.
     */
    private static FilterResponse errorResponse(
        MessagingClientFilterSendRequest request,
        ClientSession client,
        ErrorReason errorReason) {

        return
            new FilterResponse(
                request.getConversationId(),
                client.getSessionId(),
                errorReason);
    }
}
