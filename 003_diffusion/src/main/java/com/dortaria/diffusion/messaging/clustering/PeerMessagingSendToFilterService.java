/*
 * Sends a cluster peer's message to every local session matching a filter and reports each outcome
 * back to that peer. The filter is parsed into a session query that excludes OTHER, MQTT and REST
 * clients, and the peer is answered straight away with the match count, or zero if the filter does
 * not parse. Each match then gets the message through its own messaging send service, and each
 * outcome goes back to the peer as a one-way FilterResponse carrying the conversation id, the
 * session id and either the response or an error reason. One timeout cancels all outstanding
 * sends.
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
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Forwards a message received from a cluster peer to matched client sessions.
 */
@Immutable
public final class PeerMessagingSendToFilterService implements CommandService<
    MessagingClientFilterSendRequest,
    Integer,
    ClusterPeerSession> {

    private final SessionIndex sessionIndex;
    private final TimeoutSupervisor supervisor;
    /**
     * Obtained once in the constructor; each request takes a reference from it matched to the
     * calling peer's protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;

    /**
     * @param supervisor schedules timeout callbacks
     * @param sessionIndex connected clients registry
     * @param serviceLocator the service locator for one-way services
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
    public void onRequest(
        ClusterPeerSession session,
        MessagingClientFilterSendRequest request,
        ServiceCallback<Integer> callback) {

        Query<SessionProperties> query;
        try {
            // OTHER, MQTT and REST sessions can never match, whatever the filter says.
            query = sessionIndex.parseQueryExcluding(
                request.getFilter(), ClientType.OTHER, ClientType.MQTT, ClientType.REST);
        }
        catch (ParseQueryException ex) {
            // An unparseable filter is answered with a count of zero rather than a failure, and no
            // message is sent.
            callback.respond(0);
            return;
        }

        Set<ClientSession> matches = sessionIndex.evaluateClientSessions(query);
        // The count goes to the peer before any send starts; one FilterResponse per matched
        // session follows later through the one-way service.
        callback.respond(matches.size());

        // A single request object is built once and shared by every matched session.
        MessagingSendRequest sendRequest =
            new MessagingSendRequest(request.getPath(), request.getDataType(), request.getRequest());

        // Chosen by this server's client type and the requesting peer's protocol version.
        final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference = serviceReferenceFactory
            .referenceFor(ConnectionTypeProvider.clientType(), session.getProtocolVersion());

        List<CompletableFuture<MessagingResponse>> futureResults = matches
            .stream()
            .map(client -> {
                CompletableFuture<MessagingResponse> result = client.getServiceWiring().getServiceLocator()
                    .obtainService(CommonServices.MESSAGING_SEND)
                    .sendCommand(sendRequest, UnaryOperator.identity());

                // The success and error branches both end in a one-way FilterResponse to the peer.
                // For example, with three matches of which one fails, the peer gets a count of 3,
                // then two success responses and one error response.
                result.thenApply(response -> successResponse(request, client, response))
                    .exceptionally(ex -> errorResponse(
                            request,
                            client,
                            ErrorReasonException.serviceExceptionToErrorReason(ex.getCause())))
                    .thenAccept(filterResponse -> serviceReference.sendOneWay(session, filterResponse));

                // The original send future is collected, not the derived chain, so the timeout
                // below cancels the sends themselves; a cancelled send then takes the
                // exceptionally branch and yields an error FilterResponse.
                return result;
            })
            .collect(Collectors.toList());

        // One shared timeout covers every send and cancels all the futures together when it fires.
        Cancellable timeout = supervisor.scheduleTimeout(
            now -> futureResults.forEach(future -> future.cancel(true)),
            TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
            TimeUnit.MILLISECONDS);

        // Cancels the timeout once every send has completed normally; with no matches, allOf is
        // already complete and the timeout is cancelled at once.
        CompletableFuture.allOf(futureResults.toArray(new CompletableFuture[0]))
            .thenRun(timeout::cancel);
    }

    /**
     * Pairs the client's response with the conversation id and the session that produced it.
     */
    private static FilterResponse successResponse(
        MessagingClientFilterSendRequest request,
        ClientSession client,
        MessagingResponse response) {

        return new FilterResponse(
            request.getConversationId(),
            client.getSessionId(),
            response);
    }

    /**
     * Same shape as successResponse, but carries an error reason instead of a response.
     */
    private static FilterResponse errorResponse(
        MessagingClientFilterSendRequest request,
        ClientSession client,
        ErrorReason errorReason) {

        return new FilterResponse(
            request.getConversationId(),
            client.getSessionId(),
            errorReason);
    }
}
