/*
 * Routes messaging requests either to this server or to cluster peers. sendToPath uses a local
 * handler binding if one exists, otherwise forwards to a peer with a handler for the path.
 * sendToSession delivers to a local session, or finds the hosting server in the session-to-server
 * mapping and forwards to that peer. sendToFilter delivers to local matches and fans out to every
 * peer, relaying each peer's FilterResponse messages to the requester through one conversation per
 * peer (handled by ClusterFilterResponseHandlerImpl and fed by FilterResponseResultReceiver) and
 * summing the counts. The peer connection manager must be set before sendToFilter runs, because it
 * is always dereferenced there.
 */
package com.dortaria.diffusion.clustering.command;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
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
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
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

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Clustering aware extension of {@link MessagingServicesImpl}.
 *
 */
public final class ClusteringMessagingServices extends MessagingServicesImpl implements NeedsClusterPeerConnectionManager {

    private static final I18nLogger LOG = I18nLogger.getLogger(ClusteringMessagingServices.class);

    /**
     * The {@link TimeoutSupervisor} used to time out requests to peers.
     */
    private final TimeoutSupervisor supervisor;

    /**
     * The local {@link ClientSessions}.
     */
    private final ClientSessions clientSessions;

    /**
     * The index of local sessions used to evaluate filters.
     */
    private final SessionIndex sessionIndex;

    /**
     * The cluster mapping table of sessions to servers, used to route messages to sessions hosted by other
     * servers in the cluster.
     */
    private final ClusterSessionToServerMapping clusterSessionToServerMapping;

    /**
     * Obtained once in the constructor for FILTER_RESPONSE; each filter request then picks a
     * reference matching the requesting session's client type and protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;

    /**
     * The ClusterPeerConnectionManager - we use this to find the peer connections to which requests are
     * forwarded.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * The field is volatile, so a manager set on one thread is visible to the request threads that
     * use it.
     */
    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    public ClusteringMessagingServices(
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        ControlRegistry controlRegistry,
        ClientSessions clientSessions,
        TimeoutSupervisor supervisor,
        SessionIndex sessionIndex,
        ClusterSessionToServerMapping clusterSessionToServerMapping,
        OneWayServiceLocator serviceLocator) {
        super(
            controlLoadBalancerPool,
            controlRegistry,
            clientSessions,
            supervisor,
            sessionIndex,
            serviceLocator);

        // The same instances go to the superclass; this class keeps its own references for the
        // cluster routing paths.
        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
        this.serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    @Override
    public void sendToPath(
        ClientSession client,
        MessagingSendRequest messagingSendRequest,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        // The access check runs before choosing between local and remote, so it applies to both.
        final String messagePath = checkMessageHandlerAccess(messagingSendRequest.getPath());
        final ControlRegistry.Binding<MessagingClientForwardSendRequest, MessagingResponse> binding =
            lookupBinding(client, messagePath);
        // A local handler always wins; peers are consulted only when no binding exists here.
        if (binding != null) {
            sendToPathLocal(client, messagingSendRequest, callback, messagePath, binding);
        }
        else {
            final ClusterPeerConnection remote =
                clusterPeerConnectionManager.pickPeerConnectionWithPathScopeHandler(
                    CommonServices.MESSAGING_SEND,
                    messagePath);

            // Neither this server nor any peer has a handler for the path, so the request fails
            // rather than being dropped silently.
            if (remote == null) {
                LOG.debug("No local or remote message handler found for client {} on path {}", client, messagePath);
                callback.fail(ErrorReason.UNHANDLED_MESSAGE, "No handler was available to process a request");
                return;
            }

            // The remote handler has no access to the sender's session, so the sender's ID and all
            // its properties travel inside the forwarded request.
            final PeerMessagingSendRequest forward =
                new PeerMessagingSendRequest(
                    client.getSessionId(),
                    client.getSessionProperties().getAllProperties(),
                    messagingSendRequest);

            // Binding ties the callback's outcome to the peer's reply future, so the peer's
            // response or failure reaches the caller.
            callback.bind(
                remote.getServiceLocator()
                    .obtainService(ServerServices.PEER_MESSAGING_SEND)
                    .sendCommand(forward));
        }
    }

    @Override
    public void sendToSession(
        ClientSession session,
        MessagingClientSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final String messagePath = checkSendToSessionAccess(request.getPath());
        final InternalClient recipient = clientSessions.getInternalClient(request.getSessionId());

        // A null recipient means the session is not hosted here; the mapping yields the ID of the
        // server that hosts it, or null if the session is unknown anywhere.
        if (recipient == null) {
            final String uuid = clusterSessionToServerMapping.get(request.getSessionId());
            if (uuid == null) {
                final I18nLogger.Translation t = I18nUtils.formatMessage(
                    "Failure to forward message on path '{}' to unknown session '{}'.",
                    request.getPath(),
                    request.getSessionId());
                LOG.debug(t);
                callback.fail(ErrorReason.NO_SUCH_SESSION, t.getText());
                return;
            }

            final ClusterPeerConnection peer = clusterPeerConnectionManager.getConnection(uuid);
            if (peer == null) {
                // race condition where peer has gone/is removed but not removed
                // from mapping
                final I18nLogger.Translation t = I18nUtils.formatMessage(
                    "Failure to forward message on path '{}' to session '{}' because the "
                    + "cluster peer is unavailable.",
                    request.getPath(),
                    request.getSessionId());
                LOG.debug(t);
                callback.fail(ErrorReason.CLUSTER_ROUTING, t.getText());
                return;
            }

            // The original request is forwarded unchanged; the peer performs delivery to its own
            // local session.
            callback.bind(
                peer.getServiceLocator().obtainService(ServerServices.PEER_MESSAGING_SEND_CLIENT)
                    .sendCommand(request));
        }
        else {
            sendToLocalClient(
                session,
                request,
                callback,
                messagePath,
                recipient);
        }
    }

    /**
     * Sends the request to the local sessions matching the filter and
     * forwards it to every cluster peer. Responses from the peers are relayed
     * to the requesting session through a conversation per peer.
     *
     * <p>
     * The callback receives the number of local matches plus the counts
     * reported by the peers. Peer requests that fail or are cancelled by the
     * outbound request timeout do not add to the count.
     */
    @Override
    public void sendToFilter(
        InternalClient session,
        final MessagingClientFilterSendRequest request,
        CommandService.ServiceCallback<CountOrParserErrors> callback) {

        final String path = checkSendToSessionAccess(request.getPath());
        final Query<SessionProperties> query;

        try {
            // Sessions of client types OTHER, MQTT and REST are excluded from matching. A parse
            // error is returned as a normal response carrying the errors, and nothing is sent
            // anywhere.
            query =
                sessionIndex.parseQueryExcluding(
                    request.getFilter(),
                    ClientType.OTHER,
                    ClientType.MQTT,
                    ClientType.REST);
        }
        catch (ParseQueryException ex) {
            callback.respond(new CountOrParserErrors(ex.getErrors()));
            return;
        }

        // Chosen from the requester's client type and protocol version, so relayed FilterResponse
        // messages are serialised in a form that session understands.
        final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference =
            serviceReferenceFactory.referenceFor(
                session.getConnectionType().getClientType(),
                session.getProtocolVersion());

        // Local matches are evaluated once and reused both for local delivery and for the local
        // part of the count.
        final Set<ClientSession> localMatches = sessionIndex.evaluateClientSessions(query);

        final List<CompletableFuture<Integer>> remoteResults =
            clusterPeerConnectionManager.getPeerConnections()
                .stream()
                .map(clusterPeerConnection -> {

                    final ConversationSet conversations =
                        clusterPeerConnection.getCurrentSession()
                            .getServiceWiring()
                            .getConversations();

                    // Each peer gets its own conversation in that peer session's conversation set.
                    // The request sent to the peer carries this new ID instead of the requester's,
                    // so the peer's FilterResponse messages come back tagged with it, while the
                    // handler keeps the requester's original ID for relaying.
                    final ConversationId cid =
                        conversations.newConversation(
                            new ClusterFilterResponseHandlerImpl(
                                session,
                                request.getConversationId(),
                                serviceReference));

                    final CompletableFuture<Integer> result = clusterPeerConnection.getServiceLocator()
                        .obtainService(ServerServices.PEER_MESSAGING_SEND_FILTER)
                        .sendCommand(request.withConversationId(cid));

                    // When the peer's future completes, its count is passed to the conversation as
                    // the expected total. On failure or cancellation, null is passed instead,
                    // which ends the conversation at once. respondIfPresent tolerates a
                    // conversation that has already closed.
                    result.whenComplete(
                        (res, exception) -> conversations.respondIfPresent(
                            cid,
                            (exception == null) ? res : null));

                    return result;
                })
                .collect(Collectors.toList());

        // After OUTBOUND_REQUEST_TIMEOUT milliseconds, every peer future still outstanding is
        // cancelled. Cancelling completes it exceptionally, which triggers the whenComplete above
        // and closes that peer's conversation.
        final Cancellable scheduledTimeout =
            supervisor.scheduleTimeout(
                now -> remoteResults.forEach(future -> future.cancel(true)),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);

        // Completes once every peer future has finished, whether normally, exceptionally or by
        // cancellation. With no peers the array is empty, so allOf is already complete and the
        // callback responds with only the local count, before local delivery below has even run.
        CompletableFuture
            .allOf(remoteResults.toArray(new CompletableFuture[0]))
            .whenComplete(
                (r, e) -> {
                    scheduledTimeout.cancel();
                    // Only peers that answered normally are counted. For example, 3 local matches,
                    // one peer reporting 2 and one peer that timed out give a response of 5.
                    final int remoteSum =
                        remoteResults.stream()
                            .filter(not(CompletableFuture::isCancelled))
                            .filter(not(CompletableFuture::isCompletedExceptionally))
                            .mapToInt(CompletableFuture::join)
                            .sum();
                    callback.respond(new CountOrParserErrors(remoteSum + localMatches.size()));
                });

        // Local delivery happens after the peer requests have been dispatched and the timeout
        // scheduled.
        sendRequestToFilterLocal(session, request, path, serviceReference, localMatches);
    }

    /**
     * Relays one peer's FilterResponse messages to the requesting session and decides when the
     * conversation can close. It compares the number of responses relayed with the count the peer
     * reports at the end.
     */
    static final class ClusterFilterResponseHandlerImpl implements
        ResponseHandler {

        private final InternalClient session;
        private final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference;
        private final ConversationId cid;

        /**
         * A value of -1 means the peer's count has not arrived yet; responses may arrive before
         * the count, so the handler cannot finish until the count is known.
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
        public boolean onResponse(
            ConversationId conversation,
            Object response) {

            // Null is what the sender passes when the peer request failed or was cancelled;
            // returning true ends the conversation immediately.
            if (response == null) {
                return true;
            }

            if (response instanceof FilterResponse) {
                counter++;
                FilterResponse f = (FilterResponse) response;
                // Each response is re-tagged with the requester's own conversation ID before being
                // sent to the requesting session.
                serviceReference.sendOneWay(
                    session,
                    f.withContext(this.cid));
            }
            else {
                // The peer's count of matching sessions
                assert response instanceof Integer;
                // For example, if the count 2 arrives after one response, 1 >= 2 is false and the
                // conversation stays open until the second response. A count of 0 closes it at
                // once.
                expected = (Integer) response;
            }
            return isDone();
        }

        /**
         * Discard needs no cleanup, since the handler holds no resources beyond its counters.
         */
        @Override
        public void onDiscard(
            final ConversationId conversation,
            final Throwable reason) {
        }

        private boolean isDone() {
            return counter >= expected && expected != -1;
        }

    }

    /**
     * Negates a method reference so it can be used directly in a stream filter.
     */
    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    /**
     * A command service that receives {@link FilterResponse} messages from
     * cluster peers and passes them to the conversation awaiting them.
     */
    public final static class FilterResponseResultReceiver extends AbstractCommandService<
        FilterResponse,
        Void,
        ClusterPeerSession> {

        @Override
        protected void safeOnRequest(
            ClusterPeerSession cwn,
            FilterResponse request,
            CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

            // The context is the per-peer conversation ID assigned in sendToFilter. respond,
            // unlike respondIfPresent, throws NoSuchConversationException if that conversation has
            // already closed, for example after a timeout.
            cwn.getServiceWiring().getConversations().respond(request.getContext(), request);
        }
    }
}
