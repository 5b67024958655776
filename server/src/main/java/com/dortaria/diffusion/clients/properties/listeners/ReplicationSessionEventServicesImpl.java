package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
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
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link SessionEventServices} for a multi-node configuration.
 * 
 * <P/>
 * 
 * Whereas {@link SessionEventServicesImpl} is effectively concerned with looking after local session event listeners,
 * an instance of this class provides the ability to replicate a set of clustered session event listeners across the 
 * cluster. A listener is set up on each node; the known set of open client sessions is synchronized; and ongoing 
 * monitoring is performed to pick up changes to any installed listeners and the clients lifecycle.
 *
 */
@ThreadSafe
public final class ReplicationSessionEventServicesImpl extends SessionEventServicesImpl
    implements ReplicationSessionEventServices, NeedsClusterPeerConnectionManager, ClusterPeerConnectionListener  {

  private static final I18nLogger LOG =
      I18nLogger.getLogger(ReplicationSessionEventServicesImpl.class);
  
  /**
   * One router per cluster-aware listener key. Entries are added in startDispatch and removed,
   * then closed, in removeDispatcher, always while holding this monitor.
   */
  @GuardedBy("this")
  private final Map<SessionEventListenerKey, ClusteredSessionEventRouter> theRouters = new HashMap<>();
  
  /**
   * This map is concurrent because the registration, deregistration and onEventsFromPeer methods
   * that touch it are not synchronized.
   */
  private final Map<SessionEventListenerKey, ClusteredSessionEventRegistration> theRegistrations = 
      new ConcurrentHashMap<>(); 
  
  /**
   * Keyed by cluster member, so a new connection from the same member replaces the old entry. The
   * LinkedHashMap keeps the snapshot passed to new routers in connection order.
   */
  @GuardedBy("this")
  private final Map<ClusterMember, ControllableClusterPeerConnection> thePeerConnections = new LinkedHashMap<>();
  
  /**
   * Serial dispatcher for processing node connected/disconnected events.
   */
  private final SerialDispatcher theConnectionEventDispatcher;
  
  private volatile ClusteredSessionEventRouter.Factory theRouterFactory;
  
  
  /**
   * Constructor.
   * 
   * @param clientSessions
   * @param notifiers
   * @param senderFactories
   * @param sessionIndex
   * @param serviceLocator
   * @param threadPools
   */
  public ReplicationSessionEventServicesImpl(
      ClientSessions clientSessions,
      SessionEventNotifiers notifiers,
      SessionEventSenderFactories senderFactories,
      SessionIndex sessionIndex,
      OneWayServiceLocator serviceLocator,
      CommonThreadPools threadPools) {
    
    super(clientSessions, notifiers, senderFactories, sessionIndex, serviceLocator, threadPools);
    // Connect and disconnect notifications are queued here and handled one at a time in arrival
    // order, not on the notifying thread.
    theConnectionEventDispatcher = 
        new SerialDispatcher(threadPools.getBackgroundThreadPool(), 10);
  }

  
  /**
   * Configure our {@link ClusteredSessionEventRouter.Factory} once we have the coordinator for the cluster.
   * <P/>
   * Note that this does not attempt to initialise the router instances; these are built once a listener is registered.
   * 
   * @param clusterPeerConnectionManager
   */
  @Override
  public synchronized void setClusterPeerConnectionManager(
      ClusterPeerConnectionManager clusterPeerConnectionManager) {
    
    clusterPeerConnectionManager.addClusterPeerConnectionListener(this);  
    // startDispatch dereferences this factory for cluster-aware listeners. Either this method or
    // setRouterFactory must run before such a listener starts dispatching.
    theRouterFactory = d -> new ClusteredSessionEventRouterImpl(d, this);
  }
  
  
  
  /**
   * Register a session event listener for a cluster peer.
   */
  @Override
  public synchronized CompletionStage<ErrorReportList> registerPeerListener(
      ClusterPeerSession peerSession, 
      SessionEventListenerRegistrationRequest request) {
    
    SessionEventListenerContext context;
    try {
      // A filter that fails to parse yields a completed future carrying the error list, not an
      // exception.
      context = createListenerContext(request);
    } catch (ParseQueryException ex) {
      // handle parsing errors
      return CompletableFuture.completedFuture(ex.getErrorList());
    }
    
    ConversationId cid = request.getConversationID();
    // The key combines the peer's session id with the peer's conversation id.
    // deregisterPeerListener must build the same pair to find it.
    SessionEventListenerKey key = new SessionEventListenerKey(peerSession.getSessionId(), cid);

    
    LOG.debug("Registering peer session event listener for {} [{}] - {} ", peerSession, key, context);
    
    // build a suitable sender
    OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory = 
        getOneWayServiceLocator().obtainOneWayService(ServerServices.PEER_SESSION_EVENT);
    
    // The reference is resolved once per registration, using the peer session's protocol version.
    OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference =
            serviceReferenceFactory.referenceFor(ConnectionTypeProvider.clientType(), peerSession.getProtocolVersion());
    
    SessionEventDispatcher dispatcher = new SessionEventDispatcherImpl(key,
        // need to remap the cid from the peer node to the real cid on this node 
        batch -> serviceReference.sendOneWay(peerSession::send, batch.withNewContext(cid)),
        context);

    try {
      // If putDispatcher throws HandlerConflictException, nothing is dispatched and the returned
      // future fails with that exception.
      putDispatcher(dispatcher);

      // startDispatch is run as the after action of the returned future
      AfterActionCompletableFuture<ErrorReportList> result = 
          new AfterActionCompletableFuture<>(() -> startDispatch(dispatcher));
      
      // The future is completed before it is returned, so the after action is not held back by the
      // caller.
      result.complete(ErrorReportList.SUCCESS);
      LOG.info("SESSION_EVENT_LISTENER_REGISTERED_PEER", key);
      return result;        

    } catch (HandlerConflictException e) {
      String message = e.getMessage();
      LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
      return CompletableFuture.failedFuture(e);  
    }
  }
  
  
  /**
   * {@inheritDoc}
   * <P/>
   * Note that this extends base method {@link SessionEventServicesImpl#startDispatch(SessionEventDispatcher)} to 
   * create and start a router for cluster aware listeners.
   * 
   * @param dispatcher
   */
  @Override
  protected synchronized boolean startDispatch(SessionEventDispatcher dispatcher) {
    
    // A dispatcher removed before dispatch started gets no router, which nothing would close.
    if (!super.startDispatch(dispatcher)) {
      return false;
    }
    
    if (dispatcher.getListenerContext().isClusterAware()) {
      synchronized(this) {
  
        // dispatcher is ready, make a router 
        ClusteredSessionEventRouter router = theRouterFactory.create(dispatcher);
        // putIfAbsent means a repeated start for the same key keeps the existing router, and the
        // new one is never started.
        if (theRouters.putIfAbsent(dispatcher.getListenerKey(), router) == null) {
          
          // start the router, passing a snapshot of the current connections
          router.start(new ArrayList<>(thePeerConnections.values()));
        
        }
      }
    }
    return true;
  }


  /**
   * A cluster peer has established a control connection.
   * 
   * @param connection 
   */
  @Override
  public synchronized void onClusterPeerConnected(ControllableClusterPeerConnection connection) {
    // run this on the serial dispatcher
    theConnectionEventDispatcher.put(() -> doClusterPeerConnected(connection));
  }
    
  /**
   * A cluster peer has established a control connection.
   * 
   * @param connection 
   */
  private synchronized void doClusterPeerConnected(ControllableClusterPeerConnection connection) {
    // The map is updated under the same monitor that startDispatch uses to take its snapshot. A
    // router therefore gets each connection either in its snapshot or through onPeerConnected,
    // never both.
    thePeerConnections.put(connection.getPeerClusterMember(), connection);
    theRouters.values().forEach(r -> r.onPeerConnected(connection));
  }
  

  /**
   * A cluster peer's control connections have failed.
   * 
   * @param connection 
   */
  @Override
  public synchronized void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
    // run this on the serial dispatcher
    theConnectionEventDispatcher.put(() -> doClusterPeerDisconnected(connection, cause));
  }
  
  /**
   * A cluster peer's control connections have failed.
   * 
   * @param connection 
   */
  private synchronized void doClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
    // Routers are told only when the member was known by this connection, so a repeated
    // disconnect, or a late one for a connection since replaced, is ignored.
    if (thePeerConnections.remove(connection.getPeerClusterMember(), connection)) {
      theRouters.values().forEach(r -> r.onPeerDisconnected(connection, cause));
    }
  }
  

  /**
   * Deregister a peer notification listener.
   * 
   */
  @Override
  public void deregisterPeerListener(InternalSessionId sessionId, ConversationId cid) {
    // This method is not synchronized itself; the locking happens in removeDispatcher.
    SessionEventListenerKey key = new SessionEventListenerKey(sessionId, cid);
    
    if (removeDispatcher(key)) {
      LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED_PEER", key);
    }
  }
  
  
  /**
   * Deregister a dispatcher.
   * <P/>
   * Note that, additional to the super behaviour, we need to clear up any linkage with clustered dispatcher.
   * 
   * @param key
   * @return
   */
  @Override
  protected synchronized boolean removeDispatcher(SessionEventListenerKey key) {
    
    // first, we should close the corresponding router
    ClusteredSessionEventRouter router = theRouters.remove(key);
    // There is no router for listeners that are not cluster-aware, or for ones that never started
    // dispatching.
    if (router != null) {
      // The router is closed before the base class removes the dispatcher.
      router.close();
    }
    
    return super.removeDispatcher(key);
  }
  
  
  
  /**
   * Called when a local listener is registered with a clustered peer.
   * 
   * @param key
   * @param registration
   */
  @Override
  public void localListenerRegisteredWithPeer(
      SessionEventListenerKey key,
      ClusteredSessionEventRegistration registration) {

    // A second registration for the same key replaces the first.
    theRegistrations.put(key, registration);
  }
  
  
  /**
   * Called when a local listener is deregistered with a clustered peer.
   * 
   * @param key
   */
  @Override
  public void localListenerDeregisteredFromPeer(
      SessionEventListenerKey key) {
    
    theRegistrations.remove(key);
  }
  
  
  /**
   * The remote session events for the local node are available.
   * 
   * @param sessionId
   * @param events
   * @throws NoSuchConversationException
   */
  @Override
  public void onEventsFromPeer(InternalSessionId sessionId, SessionPropertiesEventBatch events)
      throws NoSuchConversationException {
    
    // The batch context carries the conversation id, and the lookup key is the pair of session id
    // and conversation id.
    ConversationId cid = events.getContext(); 
    ClusteredSessionEventRegistration registration = 
        theRegistrations.get(new SessionEventListenerKey(sessionId, cid));
    
    if (registration != null) {
      registration.onEvents(events);
    } else {
      // Events for a key with no registration raise NoSuchConversationException and are not
      // delivered.
      throw new NoSuchConversationException(cid);
    }
  }
  
  
  /**
   * Replace the router factory.
   * 
   * @param factory
   */
  void setRouterFactory(ClusteredSessionEventRouter.Factory factory) {
    // Only routers created after this call use the new factory. Existing routers are kept.
    theRouterFactory = factory;
  }
  

  ClusteredSessionEventRouter.Factory getRouterFactory() {
    return theRouterFactory;
  }
  
  
  
  
  /**
   * String representation.
   */
  @Override
  public String toString() {
    return "ReplicationSessionEventServices";
  }
  
  
}
