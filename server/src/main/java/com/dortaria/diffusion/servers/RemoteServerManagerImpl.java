package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link RemoteServerManager}.
 *
 */
@ThreadSafe
public final class RemoteServerManagerImpl implements RemoteServerManager {

    /**
     * The logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerManagerImpl.class);

    /**
     * Empty list of missing topic notifiers.
     */
    private static final List<MissingTopicNotifier> NO_MISSING_TOPIC_NOTIFIERS = Collections.emptyList();

    /**
     * A {@link SerialDispatcher}.
     */
    private final SerialDispatcher theSerialDispatcher;

    /**
     * The executor.
     */
    private final Executor theExecutor;

    /**
     * A remote server secondary-link factory.
     */
    private final RemoteServerSecondaryLinkFactory theLinkFactory;

    /**
     * The remote server connections.
     */
    @GuardedBy("this")
    private final Map<String, RemoteServerSecondaryLink> theSecondaryLinks = new HashMap<>();

    /**
     * Listeners for known-but-not-yet-tracked servers. This will be drained when the
     * remote server is confirmed.
     */
    @GuardedBy("this")
    private final Map<String, Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration>> thePendingListeners = new HashMap<>();

    /**
     * A pending topic removal state query handler. This will be drained when the
     * remote server is confirmed.
     * <p>
     * Only one handler is kept per server.
     */
    @GuardedBy("this")
    private final Map<String, RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration> thePendingQueryHandlers = new HashMap<>();

    /**
     * A protocol negotiator.
     */
    private final ProtocolNegotiator theProtocolNegotiator;

    /**
     * Used to initiate primary link connections.
     */
    private volatile RemoteServerPrimaryLinkManager thePrimaryLinkManager;

    /**
     * {@code true} if, and only if, this is shutting down.
     */
    private final AtomicBoolean thisIsClosing = new AtomicBoolean(false);

    /**
     * Constructor.
     * @param serverConfig the server configuration
     * @param serverThreadPools the server thread pools
     * @param sessionFactory to build client sessions
     * @param licence the server licence
     * @param applicationContainer the application container
     * @param topicSelectorParser the topic selector parser
     * @param protocolNegotiator a protocol negotiator
     */
    public RemoteServerManagerImpl(
        InternalServerConfig serverConfig,
        CommonThreadPools serverThreadPools,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        ApplicationContainer applicationContainer,
        ServerTopicSelectorParser topicSelectorParser,
        final ProtocolNegotiator protocolNegotiator) {

        // Sessions made for links carry this server's UUID as a property and the configured
        // maximum message size. The background pool is both this manager's executor and the link
        // factory's pool.
        this(
            serverThreadPools.getBackgroundThreadPool(),
            new RemoteServerSecondaryLinkFactoryImpl(
                (ExtendedSessionFactory) sessionFactory
                    .property("SERVER_UUID", serverConfig.getServerUUID().toString())
                    .maximumMessageSize(serverConfig.getMaximumMessageSize()),
                serverThreadPools.getBackgroundThreadPool(),
                licence,
                applicationContainer,
                topicSelectorParser),
            protocolNegotiator);
    }

    /**
     * Constructor.
     * @param executor an executor
     * @param linkFactory a remote server link factory
     * @param protocolNegotiator a {@link ProtocolNegotiator}
     */
    /* package */ RemoteServerManagerImpl(
        Executor executor,
        RemoteServerSecondaryLinkFactory linkFactory,
        final ProtocolNegotiator protocolNegotiator) {

        // Work submitted here is sequenced with other work on the same dispatcher, in submission
        // order.
        theSerialDispatcher = new SerialDispatcher(executor, 20);
        theExecutor = executor;
        theLinkFactory = linkFactory;
        theProtocolNegotiator = protocolNegotiator;
    }

    /**
     * Set after construction and not final. load, add, check, remove and registerSecondaryAcceptor
     * all dereference it, so it must be set before any of those run.
     */
    public void setPrimaryLinkManager(RemoteServerPrimaryLinkManager primaryLinkManager) {
        thePrimaryLinkManager = primaryLinkManager;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.servers.RemoteServerManager#loadRemoteServers(java.util.List)
     */
    @Override
    public void loadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        theSerialDispatcher.put(() -> doLoadRemoteServers(remoteServers));
    }

    /**
     * Load remote servers.
     */
    private synchronized void doLoadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        if (thisIsClosing.get()) {
            return;
        }

        // Every secondary link is put in the map before any is resolved. This code already runs on
        // the dispatcher under the lock, so resolving is a direct call, not a queued task.
        final List<RemoteServerSecondaryLink> secondaryLinks = new ArrayList<>(remoteServers.size());
        final List<RemoteServers.PrimaryInitiator> primaryInitiators = new ArrayList<>();
        remoteServers.forEach(remoteServer -> {
            if (remoteServer.getType() == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
                primaryInitiators.add(remoteServer);
            }
            else {
                final RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
                theSecondaryLinks.put(remoteServer.getName(), link);
                secondaryLinks.add(link);
            }
        });
        secondaryLinks.forEach(this::resolveNewSecondaryServer);
        if (!primaryInitiators.isEmpty()) {
            // Primary initiators go to the primary link manager as one batch, and only if there
            // are any.
            thePrimaryLinkManager.load(primaryInitiators);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.servers.RemoteServerManager#newRemoteServer(com.dortaria.diffusion.servers.RemoteServerDefinition)
     */
    @Override
    public void newRemoteServer(RemoteServerDefinition remoteServer) {
        // Primary initiators are handled at once by the primary link manager, without the lock or
        // the dispatcher.
        if (remoteServer.getType() == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
            thePrimaryLinkManager.add(remoteServer);
        }
        else {
            final String remoteServerName = remoteServer.getName();
            final RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
            synchronized (this) {
                theSecondaryLinks.put(remoteServerName, link);
                // Queued while still holding the lock, so concurrent calls queue their resolves in
                // the same order as their map updates. The link itself is built outside the lock.
                theSerialDispatcher.put(() -> resolveNewSecondaryServer(link));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.servers.RemoteServerManager#removeRemoteServer(java.lang.String)
     */
    @Override
    public void removeRemoteServer(String name) {
        // Removal is queued so it is ordered after earlier loads and adds on the dispatcher.
        theSerialDispatcher.put(() -> performServerRemoval(name));
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.servers.RemoteServerManager#removeLocal(java.lang.String)
     */
    @Override
    public void removeLocal(String name) {
        // Follows the same removal path as removeRemoteServer.
        theSerialDispatcher.put(() -> performServerRemoval(name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(
            String remoteServerName,
            boolean retry) {
        final RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);

        // Any name without a secondary link goes to the primary link manager, including names of
        // no known server. This happens before the closing check, so primary initiators are still
        // checked while closing.
        if (link == null) {
            return thePrimaryLinkManager.check(remoteServerName, retry);
        }

        // While closing, an already-completed FAILED result is returned instead of asking the
        // link.
        if (thisIsClosing.get()) {
            final CompletableFuture<RemoteServers.CheckRemoteServerResult> cf = new CompletableFuture<>();
            cf.complete(new CheckRemoteServerResultImpl(
                    RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED, "Server closing"));
            return cf;
        }

        return link.check(retry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized RemoteServerRegistry.RemoteServerListenerRegistration registerListener(
            final String remoteServerName,
            final RemoteServerListener listener) {

        final RemoteServerListenerRegistrationImpl registration =
                new RemoteServerListenerRegistrationImpl(remoteServerName, listener);

        // While closing, the registration is returned but stored nowhere. Its later unregister
        // does nothing, because unregisterLinkListener also returns early when closing.
        if (thisIsClosing.get()) {
            return registration;
        }

        final RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);

        if (link != null) {
            return link.registerListener(registration, theSerialDispatcher);
        }

        return addPendingListenerRegistration(registration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
            String remoteServerName,
            TopicRemovalStateQueryHandler queryHandler) {

        TopicRemovalStateQueryHandlerRegistrationImpl registration =
                new TopicRemovalStateQueryHandlerRegistrationImpl(remoteServerName, queryHandler);

        // As with listeners, while closing the registration is returned unattached.
        if (thisIsClosing.get()) {
            return registration;
        }

        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);

        if (link != null) {
            try {
                return link.registerTopicRemovalStateQueryHandler(registration);
            }
            catch (IllegalStateException e) {
                RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration staleRegistration =
                        link.getTopicRemovalStateQueryHandler();
                if (staleRegistration != null) {
                    link.unregisterTopicRemovalStateQueryHandler(staleRegistration.getQueryHandler());
                }
                return link.registerTopicRemovalStateQueryHandler(registration);
            }
        }
        else {
            return addPendingQueryHandlerRegistration(registration);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector) {
        // Returns false when there are no secondary links or when closing; otherwise true if any
        // link would notify.
        if (theSecondaryLinks.isEmpty() || thisIsClosing.get()) {
            return false;
        }
        for (final RemoteServerSecondaryLink link : theSecondaryLinks.values()) {
            if (link.wouldNotifyMissingTopicsFor(selector)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accept a secondary acceptor connection from a remote server.
     *
     * @param sessionRequest the original session request from the secondary acceptor
     * @param handshake for sending the session response
     */
    @Override
    public void acceptReverseConnection(ReverseConnectionSessionRequest sessionRequest, InboundHandshake handshake) {
        // Once closing, the dispatcher may drop the work, so the connection is closed here
        if (thisIsClosing.get()) {
            sessionRequest.getNetworkChannel().close();
            return;
        }
        // Use the serial dispatcher to sequence with other work
        theSerialDispatcher.put(() -> doAcceptReverseConnection(sessionRequest, handshake));
    }

    /**
     * Accept or reject a reverse connection on the dispatcher thread.
     *
     * @param sessionRequest the original session request from the secondary acceptor
     * @param handshake for sending the session response
     */
    private synchronized void doAcceptReverseConnection(ReverseConnectionSessionRequest sessionRequest,
            final InboundHandshake handshake) {
        if (thisIsClosing.get()) {
            sessionRequest.getNetworkChannel().close();
            return;
        }

        // Get details
        String remoteServerName = sessionRequest.getRemoteServerName();
        NetworkChannel networkChannel = sessionRequest.getNetworkChannel();

        RemoteServerSecondaryLink link;
        // Reject when the name is unknown or names a link of another type. Only secondary acceptor
        // links take reverse connections.
        if ((link = theSecondaryLinks.get(remoteServerName)) == null
            || (link.getType() != RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR)) {

            LOG.warn("REMOTE_SERVER_SECONDARY_ACCEPTOR_UNKNOWN", remoteServerName);
            handshake.respond(
                    ConnectionResponse.createResponse(
                            ProtocolVersion.CURRENT_VERSION, ResponseCode.SECONDARY_ACCEPTOR_NOT_FOUND));
            // The rejection is sent through the handshake before the channel is closed.
            networkChannel.close();
        }
        else {
            // The version is negotiated from the one the remote server requested. The same value
            // goes in the response and is passed to the link with the channel.
            ProtocolVersion negotiatedProtocol = theProtocolNegotiator.calculateProtocol(
                    sessionRequest.getProtocolVersion());

            handshake.respond(
                    ConnectionResponse.createResponse(negotiatedProtocol, ResponseCode.REVERSE_CONNECTION_ACCEPTED));

            ((ReverseConnectionAcceptor) link).acceptConnection(
                    sessionRequest.getRequestId(), networkChannel, negotiatedProtocol, theExecutor);
        }
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient, String serverName, String requestId) {

        // Delegated directly, with no lock and no closing check.
        return thePrimaryLinkManager.registerSecondaryAcceptor(internalClient, serverName, requestId);
    }

    @Override
    public synchronized List<MissingTopicNotifier> missingTopicNotifiersFor(
            final SessionId origin, final InternalTopicSelector selector) {

        if (theSecondaryLinks.isEmpty() || thisIsClosing.get()) {
            // An immutable shared empty list, unlike the mutable list returned below.
            return NO_MISSING_TOPIC_NOTIFIERS;
        }

        // Sized for one notifier per link. Links that return null are skipped, so the list may
        // still be empty.
        final List<MissingTopicNotifier> notifiers = new ArrayList<>(theSecondaryLinks.size());

        for (final RemoteServerSecondaryLink link : theSecondaryLinks.values()) {
            final MissingTopicNotifier notifier = link.getMissingTopicNotifier(origin, selector);
            if (notifier != null) {
                notifiers.add(notifier);
            }
        }

        return notifiers;
    }

    /**
     * Register a listener for a pending server.
     * @param registration The listener to become the pending registration
     */
    @GuardedBy("caller")
    private RemoteServerRegistry.RemoteServerListenerRegistration addPendingListenerRegistration(
            RemoteServerRegistry.RemoteServerListenerRegistration registration) {

        final Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> listenerMap =
                thePendingListeners.computeIfAbsent(
                        registration.getServerName(),
                        k -> new IdentityHashMap<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration>());
        // The identity map compares listeners by reference. Registering the same listener object
        // twice for a pending server returns the first registration, and the new one is dropped.
        return listenerMap.computeIfAbsent(registration.getListener(), k -> registration);
    }

    /**
     * Register a topic removal state query handler for a pending server.
     * @param registration The topic removal state query handler to become the pending registration
     */
    @GuardedBy("caller")
    private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration addPendingQueryHandlerRegistration(
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration) {

        // put replaces any pending handler already held for this server, which keeps at most one
        // per server.
        thePendingQueryHandlers.put(registration.getServerName(), registration);
        return registration;
    }

    /**
     * Unregister a listener from its link, or from the pending listeners if the link is not known.
     */
    private synchronized void unregisterLinkListener(
            final RemoteServerRegistry.RemoteServerListenerRegistration registration) {
        if (thisIsClosing.get()) {
            return;
        }

        final String serverName = registration.getServerName();
        final RemoteServerListener listener = registration.getListener();

        final RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);

        if (link != null) {
            link.unregisterListener(listener);
        }
        else {
            final Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> pending =
                    thePendingListeners.get(serverName);
            if (pending != null) {
                // The server's map is dropped once its last listener goes, so empty maps do not
                // build up for servers that never arrive.
                if (pending.remove(listener) != null && pending.isEmpty()) {
                    thePendingListeners.remove(serverName);
                }
            }
        }
    }

    /**
     * Unregister a query handler from its link, or from the pending handlers if the link is not known.
     */
    private synchronized void unregisterQueryHandler(
            final RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration) {
        if (thisIsClosing.get()) {
            return;
        }

        final String serverName = registration.getServerName();
        final TopicRemovalStateQueryHandler handler = registration.getQueryHandler();
        final RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);

        if (link != null) {
            link.unregisterTopicRemovalStateQueryHandler(handler);
        }
        else {
            // Two-argument remove: the entry goes only if it is still this registration, so a
            // later registration that replaced it stays pending.
            thePendingQueryHandlers.remove(serverName, registration);
        }
    }

    /**
     * Add a (new) link to our connections set.
     * @param link the link to add
     */
    private synchronized void resolveNewSecondaryServer(final RemoteServerSecondaryLink link) {
        if (thisIsClosing.get()) {
            return;
        }

        final String serverName = link.getServerName();

        // Skip if this name was removed or replaced by a newer link after this task was queued.
        // Pending registrations must drain only into the current link; a replacing link queues its
        // own resolve.
        if (theSecondaryLinks.get(serverName) != link) {
            return;
        }

        final Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> pendingListenersMap =
                thePendingListeners.remove(serverName);

        if (pendingListenersMap != null) {
            pendingListenersMap.forEach(
                    (listener, registration) -> link.registerListener(registration, theSerialDispatcher));
        }

        final RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
                thePendingQueryHandlers.remove(serverName);

        if (queryHandlerRegistration != null) {
            try {
                // Register the pending topic removal state query handler.
                link.registerTopicRemovalStateQueryHandler(queryHandlerRegistration);
            }
            catch (IllegalStateException e) {
                // A handler is already registered, so the pending one is discarded.
                LOG.debug(
                    "Discarding stale pending topic removal state query handler for remote server {}; "
                        + "a live handler is already registered",
                    serverName,
                    e);
            }
        }
    }

    /**
     * Perform the given server's removal.
     *
     * @param realName the name of the server to remove
     */
    private synchronized void performServerRemoval(String realName) {
        if (thisIsClosing.get()) {
            return;
        }

        RemoteServerSecondaryLink removedLink = theSecondaryLinks.remove(realName);

        if (removedLink == null) {
            // A name with no secondary link is passed to the primary link manager, whether or not
            // it knows the name.
            thePrimaryLinkManager.remove(realName);
            return;
        }

        final RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
                removedLink.getTopicRemovalStateQueryHandler();

        if (queryHandlerRegistration != null) {
            // Keep the removed handler pending so that it is registered again if the server is re-added.
            addPendingQueryHandlerRegistration(queryHandlerRegistration);
        }

        // Get all of the listeners on removal and re-register them as pending listeners.
        removedLink.onRemoval().forEach(this::addPendingListenerRegistration);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.servers.RemoteServerManager#shutDown()
     */
    @Override
    public void shutDown() {
        // Only the first call queues doShutDown. The flag is set at once, so tasks already queued
        // return early when they run, and doShutDown runs after them.
        if (thisIsClosing.compareAndSet(false, true)) {
            // Synchronize with currently executing tasks
            theSerialDispatcher.put(this::doShutDown);
        }
    }

    /**
     * Do the shutdown.
     */
    private synchronized void doShutDown() {
        // Ensure no more work is done
        theSerialDispatcher.close();

        // Remove the links
        theSecondaryLinks.values().forEach(RemoteServerSecondaryLink::onRemoval);
        // The registrations returned by onRemoval are discarded here, unlike in
        // performServerRemoval, so listeners are not kept pending after shutdown.
        theSecondaryLinks.clear();

        // Remove all the pending listeners and query handlers
        thePendingListeners.clear();
        // Pending registrations are dropped too, so none survive into a later add.
        thePendingQueryHandlers.clear();
    }


    /**
     * A remote server register for registering a {@link RemoteServerListener}.
     *
     */
    private final class RemoteServerListenerRegistrationImpl
        implements RemoteServerRegistry.RemoteServerListenerRegistration {

        /**
         * The name of the remote server.
         */
        private final String theRemoteServerName;

        /**
         * The listener.
         */
        private final RemoteServerListener theListener;

        /**
         * Constructor.
         *
         * @param remoteServerName the name of the remote server
         * @param listener the listener
         */
        private RemoteServerListenerRegistrationImpl(String remoteServerName, RemoteServerListener listener) {
            theRemoteServerName = remoteServerName;
            theListener = listener;
        }

        @Override
        public String getServerName() {
            return theRemoteServerName;
        }

        @Override
        public RemoteServerListener getListener() {
            return theListener;
        }

        @Override
        public void unregister() {
            // Queued, so removal happens after earlier registration and removal work; this returns
            // before the listener is actually removed.
            theSerialDispatcher.put(() -> unregisterLinkListener(this));
        }
    }


    /**
     * A remote server register for registering a {@link TopicRemovalStateQueryHandler}.
     *
     */
    private final class TopicRemovalStateQueryHandlerRegistrationImpl
        implements RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration {

        /**
         * The name of the remote server.
         */
        private final String theRemoteServerName;

        /**
         * The query handler.
         */
        private final TopicRemovalStateQueryHandler theQueryHandler;

        /**
         * Constructor.
         *
         * @param remoteServerName the name of the remote server
         * @param queryHandler the topic removal state query handler
         */
        private TopicRemovalStateQueryHandlerRegistrationImpl(
            String remoteServerName,
            TopicRemovalStateQueryHandler queryHandler) {

            theRemoteServerName = remoteServerName;
            theQueryHandler = queryHandler;
        }

        @Override
        public String getServerName() {
            return theRemoteServerName;
        }

        @Override
        public TopicRemovalStateQueryHandler getQueryHandler() {
            return theQueryHandler;
        }

        @Override
        public void unregister() {
            // Queued like listener unregistration; this returns before the handler is actually
            // removed.
            theSerialDispatcher.put(() -> unregisterQueryHandler(this));
        }
    }
}
