/*
 * Extends the session event services so that listeners can be registered by cluster peers and so
 * that cluster-aware listeners are routed across the cluster. registerPeerListener parses the
 * request into a listener context and builds a dispatcher whose batches go back to the peer
 * session. It stores the dispatcher, answers the callback and then starts dispatch. Starting a
 * cluster-aware dispatcher also creates and starts a router over the peer connections known at
 * that moment, and later peer connects and disconnects are passed to every router. The router
 * factory must be set, by setClusterPeerConnectionManager or setRouterFactory, before any
 * cluster-aware dispatcher starts.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionListener;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ReplicationSessionEventServices}.
 *
 */
@ThreadSafe
public final class ReplicationSessionEventServicesImpl
    extends SessionEventServicesImpl
    implements
    ReplicationSessionEventServices,
    NeedsClusterPeerConnectionManager,
    ClusterPeerConnectionListener {

    private static final I18nLogger LOG =
            I18nLogger.getLogger(ReplicationSessionEventServicesImpl.class);

    /**
     * Holds one router per listener key; only cluster-aware dispatchers get an entry, and it is
     * removed and closed with the dispatcher.
     */
    @GuardedBy("this")
    private final Map<SessionEventListenerKey, ClusteredSessionEventRouter> theRouters;

    /**
     * Concurrent map because the registration methods and onEventsFromPeer use it without the
     * monitor. Keyed by peer session and conversation, so each listener registered with a peer
     * keeps its own entry.
     */
    private final Map<SessionEventListenerKey, ClusteredSessionEventRegistration> theRegistrations;

    /**
     * Keyed by cluster member, so a later connection for the same member replaces the earlier one;
     * the linked map keeps member insertion order for the snapshot handed to new routers.
     */
    @GuardedBy("this")
    private final Map<ClusterMember, ControllableClusterPeerConnection> thePeerConnections;

    /**
     * Connect and disconnect callbacks are put on this dispatcher instead of updating the maps on
     * the notifying thread.
     */
    private final SerialDispatcher theConnectionEventDispatcher;

    /**
     * Volatile because setRouterFactory and getRouterFactory read and write it without the
     * monitor.
     */
    private volatile ClusteredSessionEventRouter.Factory theRouterFactory;

    /**
     * Constructor.
     *
     * @param clientSessions The {@link ClientSessions}.
     * @param notifiers The local {@link SessionEventNotifiers}.
     * @param sessionIndex The {@link SessionIndex}.
     * @param serviceLocator The {@link OneWayServiceLocator}.
     * @param threadPools {@link CommonThreadPools}.
     */
    public ReplicationSessionEventServicesImpl(
        ClientSessions clientSessions,
        SessionEventNotifiers notifiers,
        final SessionIndex sessionIndex,
        OneWayServiceLocator serviceLocator,
        CommonThreadPools threadPools) {

        super(clientSessions, notifiers, sessionIndex, serviceLocator, threadPools);
        theRouters = new HashMap<>();
        theRegistrations = new ConcurrentHashMap<>();
        thePeerConnections = new LinkedHashMap<>();
        theConnectionEventDispatcher = new SerialDispatcher(threadPools.getBackgroundThreadPool(), 10);
    }

    @Override
    public synchronized void setClusterPeerConnectionManager(
        ClusterPeerConnectionManager clusterPeerConnectionManager) {
        // From here on this object receives the manager's peer connect and disconnect callbacks.
        clusterPeerConnectionManager.addClusterPeerConnectionListener(this);
        // Each router is built for one dispatcher and is given this object as its services.
        theRouterFactory = new ClusteredSessionEventRouter.Factory() {
            @Override
            public ClusteredSessionEventRouter create(SessionEventDispatcher dispatcher) {
                return new ClusteredSessionEventRouterImpl(dispatcher, ReplicationSessionEventServicesImpl.this);
            }
        };
    }

    @Override
    public synchronized void registerPeerListener(
        ClusterPeerSession peerSession,
        SessionEventListenerRegistrationRequest request,
        CommandService.ServiceCallback<ErrorReportList> callback) {

        SessionEventListenerContext context;
        try {
            // A query that cannot be parsed is answered with its error reports, and nothing is
            // registered.
            context = createListenerContext(request);
        } catch (ParseQueryException ex) {
            callback.respond(new ErrorReportList(ex.getErrors()));
            return;
        }

        ConversationId cid = request.getConversationID();
        // The key pairs the peer session with the request's conversation, so one peer can hold
        // several listeners at once.
        final SessionEventListenerKey key = new SessionEventListenerKey(peerSession.getSessionId(), cid);

        LOG.debug(
            "Registering peer session event listener for {} [{}] - {} ",
            peerSession,
            key,
            context);

        OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory =
                getOneWayServiceLocator().obtainOneWayService(ServerServices.PEER_SESSION_EVENT);

        OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference = serviceReferenceFactory
            .referenceFor(ConnectionTypeProvider.clientType(), peerSession.getProtocolVersion());

        // Every batch is re-tagged with the request's conversation id before it is sent, so the
        // peer can match it to its registration, just as onEventsFromPeer does on the receiving
        // side.
        SessionEventDispatcher dispatcher = new SessionEventDispatcherImpl(
            key,
            batch -> serviceReference.sendOneWay(peerSession::send, batch.withNewContext(cid)),
            context);

        try {
            // On a handler conflict the callback fails and dispatch is never started; on success
            // the reply is sent before startDispatch runs.
            putDispatcher(dispatcher);
            callback.respond(ErrorReportList.SUCCESS);
            LOG.info("SESSION_EVENT_LISTENER_REGISTERED_PEER", key);
        } catch (HandlerConflictException ex) {
            final String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
            callback.fail(ErrorReason.HANDLER_CONFLICT, message);
            return;
        }

        startDispatch(dispatcher);
    }

    @Override
    protected synchronized void startDispatch(SessionEventDispatcher dispatcher) {
        super.startDispatch(dispatcher);
        // Only listeners that asked to be cluster aware are routed to peers.
        if (dispatcher.getListenerContext().isClusterAware()) {
            synchronized (this) {
                ClusteredSessionEventRouter router = theRouterFactory.create(dispatcher);
                // If a router already exists for the key it is kept, and the newly created one is
                // neither stored nor started; a new router starts with a copy of the current
                // connections, so later changes to the map do not alter its list.
                if (theRouters.putIfAbsent(dispatcher.getListenerKey(), router) == null) {
                    router.start(new ArrayList<>(thePeerConnections.values()));
                }
            }
        }
    }

    @Override
    public synchronized void onClusterPeerConnected(ControllableClusterPeerConnection connection) {
        // The peer map and the routers are updated later, under the monitor, by the queued task.
        theConnectionEventDispatcher.put(() -> doClusterPeerConnected(connection));
    }

    private synchronized void doClusterPeerConnected(ControllableClusterPeerConnection connection) {
        // The map is updated before the routers are told, so a router started after this point
        // already sees the connection in its snapshot.
        thePeerConnections.put(connection.getPeerClusterMember(), connection);
        theRouters.values().forEach(r -> r.onPeerConnected(connection));
    }

    @Override
    public synchronized void onClusterPeerDisconnected(
        ControllableClusterPeerConnection connection, Throwable cause) {
        theConnectionEventDispatcher.put(() -> doClusterPeerDisconnected(connection, cause));
    }

    private synchronized void doClusterPeerDisconnected(
        ControllableClusterPeerConnection connection, Throwable cause) {

        // The two-argument remove succeeds only if this exact connection is still mapped; for
        // example, a late disconnect of an old connection, arriving after a new one for the same
        // member, leaves the new one in place and does not notify routers.
        if (thePeerConnections.remove(connection.getPeerClusterMember(), connection)) {
            theRouters.values().forEach(r -> r.onPeerDisconnected(connection, cause));
        }
    }

    @Override
    public void deregisterPeerListener(
        InternalSessionId sessionId, ConversationId cid) {

        final SessionEventListenerKey key = new SessionEventListenerKey(sessionId, cid);
        // Logs only when a dispatcher was actually registered under this session and conversation.
        if (removeDispatcher(key)) {
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED_PEER", key);
        }
    }

    @Override
    protected synchronized boolean removeDispatcher(SessionEventListenerKey key) {
        // The router is closed before the base class drops the dispatcher; the result reflects
        // only the base removal.
        ClusteredSessionEventRouter router = theRouters.remove(key);
        if (router != null) {
            router.close();
        }
        return super.removeDispatcher(key);
    }

    @Override
    public void localListenerRegisteredWithPeer(SessionEventListenerKey key,
        ClusteredSessionEventRegistration registration) {
        // A second registration under the same key replaces the first.
        theRegistrations.put(key, registration);
    }

    @Override
    public void localListenerDeregisteredFromPeer(SessionEventListenerKey key) {
        theRegistrations.remove(key);
    }

    @Override
    public void onEventsFromPeer(InternalSessionId sessionId, SessionPropertiesEventBatch events)
        throws NoSuchConversationException {
        // Looks up the registration by the sending session together with the conversation carried
        // in the batch.
        ClusteredSessionEventRegistration registration =
            theRegistrations.get(new SessionEventListenerKey(sessionId, events.getContext()));
        if (registration != null) {
            registration.onEvents(events);
        } else {
            // A batch whose session and conversation have no registration is rejected, carrying the
            // batch's own context.
            throw new NoSuchConversationException(events.getContext());
        }
    }

    /**
     * Package-private hook that replaces the factory; only routers created after the call use it.
     */
    void setRouterFactory(ClusteredSessionEventRouter.Factory fac) {
        theRouterFactory = fac;
    }

    ClusteredSessionEventRouter.Factory getRouterFactory() {
        return theRouterFactory;
    }

    @Override
    public String toString() {
        return "ReplicationSessionEventServices";
    }

}
