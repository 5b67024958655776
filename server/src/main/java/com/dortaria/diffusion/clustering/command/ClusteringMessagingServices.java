/*
 * Routes messaging requests across the cluster. sendToPath uses a handler bound on this server if
 * one exists, and otherwise forwards to a peer that has a path-scoped handler. sendToSession
 * delivers to a client on this server, or looks up which server holds the session and forwards the
 * request there. sendToFilter counts matches on this server and on every peer; each peer's
 * FilterResponses come back through FilterResponseResultReceiver into a conversation whose
 * ClusterFilterResponseHandlerImpl relays them to the requester. The peer connection manager is
 * injected after construction and must be set before any request needs to reach a peer.
 */
package com.dortaria.diffusion.clustering.command;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.messaging.MessagingServicesImpl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A clustering {@link MessagingServicesImpl}.
 *
 */
public final class ClusteringMessagingServices extends
    MessagingServicesImpl implements NeedsClusterPeerConnectionManager {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(ClusteringMessagingServices.class);

    /**
     * Schedules the timeout that cancels outstanding peer requests in sendToFilter.
     */
    private final TimeoutSupervisor supervisor;
    private final ClientSessions clientSessions;
    private final SessionIndex sessionIndex;
    private final ClusterSessionToServerMapping
        clusterSessionToServerMapping;
    /**
     * Obtained once at construction; each filter request picks a reference from it for the
     * requesting session's client type and protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;

    /**
     * Volatile because it is assigned after construction, so request-handling threads see the
     * injected manager.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;


    /**
     * Constructor.
     *
     * @param controlLoadBalancerPool         {@link StickyLoadBalancerPool} for control clients
     * @param controlRegistry                 {@link ControlRegistry}
     * @param clientSessions                  {@link ClientSessions}
     * @param supervisor                      {@link TimeoutSupervisor}
     * @param sessionIndex                    {@link SessionIndex}
     * @param clusterSessionToServerMapping   {@link ClusterSessionToServerMapping}
     * @param serviceLocator                  {@link OneWayServiceLocator}
     */
    public ClusteringMessagingServices(
        StickyLoadBalancerPool<SessionId,Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        ClusterSessionToServerMapping clusterSessionToServerMapping,
        OneWayServiceLocator serviceLocator
        ) {

        super(controlLoadBalancerPool, controlRegistry, clientSessions, supervisor, sessionIndex, serviceLocator);
        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
        this.serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    @Override
    public void setClusterPeerConnectionManager(
        ClusterPeerConnectionManager clusterPeerConnectionManager) {

        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletionStage<MessagingResponse> sendToPath(
        ClientSession client,
        MessagingSendRequest messagingSendRequest) {

        // The path returned by the access check, not the raw request path, is used both for the
        // local binding lookup and for choosing a peer.
        final String messagePath = checkMessageHandlerAccess(messagingSendRequest.getPath());

        ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding =
            lookupBinding(client, messagePath);

        // A handler on this server takes precedence, so peers are only consulted when no local
        // binding exists.
        if (binding != null) {
            return sendToPathLocal(client, messagingSendRequest, messagePath, binding);
        }

        final ClusterPeerConnection remote =
            clusterPeerConnectionManager.pickPeerConnectionWithPathScopeHandler(
                CommonServices.MESSAGING_SEND, messagePath
            );

        // With no local binding and no peer registered for the path, the caller gets a failed
        // stage carrying UnhandledMessageException rather than a thrown exception.
        if (remote == null) {
            LOG.debug(
                "No local or remote message handler found for client {} on path {}",
                client,
                messagePath
            );

            return CompletableFuture.failedFuture(new UnhandledMessageException(
                "No handler was available to process a request"
            ));
        }
        // The forwarded request carries the sender's session id and its full property map
        // alongside the original request.
        final PeerMessagingSendRequest forward =
            new PeerMessagingSendRequest(
                client.getSessionId(),
                client.getSessionProperties().getAllProperties(),
                messagingSendRequest
            );

        return remote.getServiceLocator()
            .obtainService(ServerServices.PEER_MESSAGING_SEND)
            .sendCommand(forward);
    }

    @Override
    public CompletionStage<MessagingResponse> sendToSession(
        ClientSession session,
        MessagingClientSendRequest request) {

        final String messagePath = checkSendToSessionAccess(request.getPath());

        // A null result means the target session is not connected to this server.
        final InternalClient recipient = clientSessions.getInternalClient(request.getSessionId());
        if (recipient == null) {
            // check if there is a session in the cluster that matches
            return clusterSessionToServerMapping
                .get(request.getSessionId())
                .thenCompose(uuid -> {
                    // The mapping returned no owning server, so the session is unknown anywhere in
                    // the cluster and the stage fails with NoSuchSessionException.
                    if (uuid == null) {
                        final I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "Failure to forward message on path '{}' to unknown session '{}'.",
                            request.getPath(),
                            request.getSessionId());

                        LOG.debug(translation);

                        return CompletableFuture.failedFuture(
                            new NoSuchSessionException(translation.getText()));
                    }

                    final ClusterPeerConnection peer = clusterPeerConnectionManager.getConnection(uuid);
                    // The owning server is known but has no current connection from here, which is
                    // reported as a routing failure rather than an unknown session.
                    if (peer == null) {
                        final I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "Failure to forward message on path '{}' to session '{}' because the " +
                                "cluster peer is unavailable.",
                            request.getPath(),
                            request.getSessionId());

                        LOG.debug(translation);

                        return CompletableFuture.failedFuture(
                            new ClusterRoutingException(translation.getText()));
                    }

                    // The original request is forwarded unchanged; its outcome becomes the
                    // caller's result.
                    return peer
                        .getServiceLocator()
                        .obtainService(ServerServices.PEER_MESSAGING_SEND_CLIENT)
                        .sendCommand(request);
                });
        }

        // Delivery to a local recipient uses the access-checked path.
        return sendToLocalClient(session, request, messagePath, recipient);
    }

    @Override
    public CompletionStage<CountOrParserErrors> sendToFilter(
        InternalClient session,
        MessagingClientFilterSendRequest request) {

        final String path = checkSendToSessionAccess(request.getPath());
        final Query<SessionProperties> query;
        try {
            // Clients of type OTHER, MQTT and REST are excluded from matching. A parse error is
            // returned as a normal completed result holding the errors, and no message is sent
            // locally or to any peer.
            query = sessionIndex.parseQueryExcluding(
                request.getFilter(),
                ClientType.OTHER,
                ClientType.MQTT,
                ClientType.REST);
        } catch (ParseQueryException ex) {
            return CompletableFuture.completedFuture(new CountOrParserErrors(ex.getErrors()));
        }

        // One reference, chosen by the requesting session's client type and protocol version,
        // serves both local delivery and every peer conversation's relay.
        final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference = serviceReferenceFactory
            .referenceFor(
                session.getConnectionType().getClientType(),
                session.getProtocolVersion()
            );

        // Local matches are fixed here; their count is added to the peer totals in the final
        // result.
        final Set<ClientSession> localMatches = sessionIndex.evaluateClientSessions(query);
        final List<CompletableFuture<Integer>> remoteResults = clusterPeerConnectionManager
            .getPeerConnections()
            .stream()
            .map(clusterPeerConnection -> {
                final CompletableFuture<Integer> result;
                // A peer connection without a current session yields a failed future, so that peer
                // contributes nothing to the total.
                final ClusterPeerSession peerSession = clusterPeerConnection.getCurrentSession();
                if (peerSession != null) {
                    final ConversationSet conversations = peerSession.getServiceWiring()
                        .getConversations();
                    // A new conversation on the peer session carries the requester's original
                    // conversation id. The request goes to the peer under the new id so that the
                    // peer's FilterResponses are routed back to this handler.
                    final ConversationId cid = conversations.newConversation(new ClusterFilterResponseHandlerImpl(
                        session,
                        request.getConversationId(),
                        serviceReference));
                    result = clusterPeerConnection
                        .getServiceLocator()
                        .obtainService(ServerServices.PEER_MESSAGING_SEND_FILTER)
                        .sendCommand(request.withConversationId(cid));

                    // The peer's Integer count is fed into the conversation as the expected number
                    // of responses, which lets the handler finish once that many have arrived.
                    // respondIfPresent tolerates a conversation that has already ended.
                    result.whenComplete((res, ex) -> conversations.respondIfPresent(
                        cid,
                        ex == null ? res :
                            null)); // on error forward null, which ends the conversation
                } else {
                    // No current session with the peer
                    result = CompletableFuture
                        .failedFuture(new ClusterRoutingException("No peer session"));
                }

                return result;
            })
            .toList();

        // After OUTBOUND_REQUEST_TIMEOUT milliseconds every remote future is cancelled.
        // Cancellation completes them, so an unresponsive peer cannot hold up the combined result
        // indefinitely.
        final Cancellable scheduledTimeout = supervisor.scheduleTimeout(
            now -> remoteResults.forEach(future -> future.cancel(true)),
            TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
            TimeUnit.MILLISECONDS);

        // Local delivery starts only after all peer requests have been dispatched.
        sendRequestToFilterLocal(session, request, path, serviceReference, localMatches);

        // handle is used so that failed or cancelled peers do not fail the total. For example, 3
        // local matches, one peer returning 2 and one peer timing out gives a count of 5.
        return CompletableFuture.allOf(remoteResults.toArray(new CompletableFuture[] {})).handle((r, e) -> {
            scheduledTimeout.cancel();
            final int remoteSum = remoteResults.stream()
                .filter(not(CompletableFuture::isCancelled))
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .mapToInt(CompletableFuture::join)
                .sum();

            return new CountOrParserErrors(remoteSum + localMatches.size());
        });
    }

    /**
     * Handler for responses to send to filter requests.
     *
     */
    static final class ClusterFilterResponseHandlerImpl implements ResponseHandler {
        /**
         * Conversation id that the requester supplied; each relayed response is stamped with it.
         */
        private final InternalClient session;
        private final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference;
        private final ConversationId cid;

        /**
         * -1 means the peer's total has not arrived yet; counter counts responses relayed so far.
         */
        private int expected = -1;
        private int counter;

        ClusterFilterResponseHandlerImpl(
            InternalClient session,
            ConversationId cid,
            OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference) {
            this.session = session;
            this.cid = cid;
            this.serviceReference = serviceReference;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response) {
            if (response == null) {
                // The request to the peer failed; stop waiting for further responses.
                return true;
            }

            // Each response is relayed as soon as it arrives, whether or not the peer's total is
            // known yet, because the total and the responses can arrive in either order.
            if (response instanceof FilterResponse) {
                counter++;
                final FilterResponse f = (FilterResponse) response;
                serviceReference.sendOneWay(session, f.withContext(cid));
            }
            else {
                // Any response that is not a FilterResponse is taken as the peer's total match
                // count, which comes from the completed send future.
                assert response instanceof Integer;
                expected = (Integer)response;
            }

            // Returning true ends the conversation. For example, with expected 2 the handler
            // finishes on the second relayed response, and a total of 0 finishes it immediately.
            return isDone();
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            // Nothing to do.
        }

        private boolean isDone() {
            // The expected check is required because counter is never below -1, so without it the
            // conversation would end before the total arrived.
            return counter >= expected && expected != -1;
        }
    }

    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    /**
     * Service that receives filter responses from a peer and passes them to
     * the waiting conversation.
     *
     */
    public static final class FilterResponseResultReceiver extends AbstractService<FilterResponse, Void, ClusterPeerSession> {
        @Override
        protected CompletionStage<Void> safeOnRequest(ClusterPeerSession session, FilterResponse request)
            throws NoSuchConversationException {
            // The response's context is the conversation id this server assigned in sendToFilter;
            // respond throws NoSuchConversationException if that conversation has already ended.
            session.getServiceWiring()
                .getConversations()
                .respond(request.getContext(), request);
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }
}
