/*
 * Keeps track of links to remote servers, answers queries about them and routes reverse
 * connections to the right link. Secondary links are held by name in a concurrent map, and
 * primary-initiator definitions go to a separate primary link manager. Loading, removal and
 * shutdown are queued on a serial dispatcher, and the work that attaches pending registrations to
 * a new secondary link is queued as a later task. Listener and query handler registrations for
 * names with no secondary link wait in pending maps with their own locks. Removal returns a link's
 * registrations to those maps, so they attach again if a server with that name is added later.
 */
package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.comms.connection.ProtocolVersion.CURRENT_VERSION;
import static com.dortaria.diffusion.comms.connection.response.ConnectionResponse.createResponse;
import static com.dortaria.diffusion.comms.connection.response.ResponseCode.REVERSE_CONNECTION_ACCEPTED;
import static com.dortaria.diffusion.comms.connection.response.ResponseCode.SECONDARY_ACCEPTOR_NOT_FOUND;
import static com.dortaria.diffusion.logs.i18n.I18nLogger.getLogger;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.servers.RemoteServerRegistry.RemoteServerListenerRegistration;
import com.dortaria.diffusion.servers.RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link RemoteServerManager}.
 */
@ThreadSafe
public final class RemoteServerManagerImpl
    implements RemoteServerManager {
    private static final Logger LOG = getLogger(RemoteServerManagerImpl.class);

    /**
     * Returned when there are no secondary links, so that case needs no new list; callers get an
     * immutable empty list.
     */
    private static final List<MissingTopicNotifier> NO_MISSING_TOPIC_NOTIFIERS = Collections.emptyList();

    private final SerialDispatcher theSerialDispatcher;
    private final RemoteServerSecondaryLinkFactory theLinkFactory;
    private final ProtocolNegotiator theProtocolNegotiator;
    /**
     * Keyed by remote server name. Every write happens under the instance lock, while lookups such
     * as checkRemoteServer and registerListener read it without locking.
     */
    private final Map<String, RemoteServerSecondaryLink> theSecondaryLinks = new ConcurrentHashMap<>();

    /**
     * Listener registrations for names that have no secondary link yet. Inner maps are identity
     * maps, so a listener is matched by reference and is held at most once per name.
     */
    @GuardedBy("thePendingListeners")
    private final Map<String, Map<RemoteServerListener, RemoteServerListenerRegistration>> thePendingListeners =
        new HashMap<>();
    /**
     * At most one pending query handler registration per server name;
     * addPendingQueryHandlerRegistration rejects a different handler for a name that already has
     * one.
     */
    @GuardedBy("thePendingQueryHandlers")
    private final Map<String, TopicRemovalStateQueryHandlerRegistration> thePendingQueryHandlers = new HashMap<>();

    /**
     * Set after construction by setPrimaryLinkManager. It must be set before any call that reaches
     * it: loading, primary additions, checks and removals of names without a secondary link, and
     * registerSecondaryAcceptor.
     */
    @GuardedBy("this")
    private RemoteServerPrimaryLinkManager thePrimaryLinkManager;
    /**
     * Set once by doShutDown and read without a lock by acceptReverseConnection.
     */
    private final AtomicBoolean thisIsClosing = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @param serverThreadPools the available thread pools
     * @param sessionFactory an {@link ExtendedSessionFactory} with proper configuration
     * @param licence source for licence limit information
     * @param applicationContainer the application container
     * @param topicSelectorParser a topic selector parser
     * @param protocolNegotiator negotiator of protocol
     */
    public RemoteServerManagerImpl(
        InternalServerConfig serverConfig,
        CommonThreadPools serverThreadPools,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        ApplicationContainer applicationContainer,
        ServerTopicSelectorParser topicSelectorParser,
        ProtocolNegotiator protocolNegotiator
        ) {
        // Configures the session factory with the server UUID and maximum message size, then
        // builds the link factory from it. The cast is needed because the chained calls are not
        // typed as ExtendedSessionFactory. The same background pool serves both the link factory
        // and the dispatcher.
        this(
            serverThreadPools.getBackgroundThreadPool(),
            new RemoteServerSecondaryLinkFactoryImpl(
                (ExtendedSessionFactory) sessionFactory
                    .serverUUID(serverConfig.getServerUUID().toString())
                    .maximumMessageSize(serverConfig.getMaximumMessageSize()),
                serverThreadPools.getBackgroundThreadPool(),
                licence,
                applicationContainer,
                topicSelectorParser),
            protocolNegotiator);
    }

    /**
     * Takes the executor and link factory directly instead of building them from configuration.
     */
    RemoteServerManagerImpl(
        Executor executor,
        RemoteServerSecondaryLinkFactory linkFactory,
        ProtocolNegotiator protocolNegotiator) {
        // The loading, removal, resolution and shutdown work in this class is queued on this
        // dispatcher.
        theSerialDispatcher = new SerialDispatcher(executor, 10);
        theLinkFactory = linkFactory;
        theProtocolNegotiator = protocolNegotiator;
    }
    /**
     * Set the link manager for primaries.
     *
     * @param primaryLinkManager the link manager for primary initiators
     */
    public synchronized void setPrimaryLinkManager(RemoteServerPrimaryLinkManager primaryLinkManager) {
        thePrimaryLinkManager = primaryLinkManager;
    }

    @Override
    public synchronized void loadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        // Only queues the load, so it runs after any earlier queued additions or removals and
        // returns before the links exist.
        theSerialDispatcher.put(() -> doLoadRemoteServers(remoteServers));
    }

    /**
     * Primary initiators go to the primary link manager as one batch. Every other definition gets
     * a new link that replaces any link of the same name. For example, one primary initiator and
     * two other definitions store two links, queue one resolve task holding both, and pass a list
     * of one to load. If every definition is a primary initiator, no resolve task is queued, but
     * load is still called.
     */
    private synchronized void doLoadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        List<RemoteServerSecondaryLink> links = new ArrayList<>(remoteServers.size());
        List<PrimaryInitiator> primaryInitiators = new ArrayList<>();
        remoteServers.forEach(remoteServer -> {
            if (remoteServer.getType() == Type.PRIMARY_INITIATOR) {
                primaryInitiators.add(remoteServer);
            }
            else {
                RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
                theSecondaryLinks.put(remoteServer.getName(), link);
                links.add(link);
            }
        });

        if (!links.isEmpty()) {
            // Queued rather than run inline, so pending registrations are attached by a later task
            // on the dispatcher.
            theSerialDispatcher.put(() -> resolveNewSecondaryServers(links));
        }
        thePrimaryLinkManager.load(primaryInitiators);
    }

    @Override
    public void newRemoteServer(RemoteServerDefinition remoteServer) {
        // Primary initiators skip the dispatcher and go straight to the primary link manager.
        if (remoteServer.getType() == Type.PRIMARY_INITIATOR) {
            thePrimaryLinkManager.add(remoteServer);
        }
        else {
            String remoteServerName = remoteServer.getName();
            RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
            // Storing the link and queueing its resolution under the instance lock means a
            // synchronized load, removal or shutdown task cannot run between the two steps.
            synchronized (this) {
                theSecondaryLinks.put(remoteServerName, link);
                theSerialDispatcher.put(() -> resolveNewSecondaryServer(link));
            }
        }
    }

    @Override
    public void removeRemoteServer(String name) {
        // Queued so that removal runs in order after any earlier queued loads.
        theSerialDispatcher.put(() -> performServerRemoval(name));
    }

    @Override
    public void removeLocal(String name) {
        removeRemoteServer(name);
    }

    @Override
    public CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String remoteServerName) {
        // Any name without a secondary link goes to the primary link manager, which produces the
        // result for unknown names as well.
        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link == null) {
            return thePrimaryLinkManager.check(remoteServerName);
        }
        else {
            return link.check();
        }
    }

    @Override
    public RemoteServerListenerRegistration registerListener(
        String remoteServerName,
        RemoteServerListener listener) {
        // A new registration is built on each call. The link, or the pending map, decides what is
        // returned, and that may be an earlier registration for the same listener.
        RemoteServerListenerRegistration
            registration = new RemoteServerListenerRegistrationImpl(remoteServerName, listener);
        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link != null) {
            return link.registerListener(registration);
        }
        else {
            // Held until a server with this name is added
            return addPendingListenerRegistration(registration);
        }
    }

    @Override
    public TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        String remoteServerName,
        TopicRemovalStateQueryHandler queryHandler) {
        TopicRemovalStateQueryHandlerRegistration
            registration = new TopicRemovalStateQueryHandlerRegistrationImpl(remoteServerName, queryHandler);
        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link != null) {
            return link.registerTopicRemovalStateQueryHandler(registration);
        }
        else {
            // Held until a server with this name is added
            return addPendingQueryHandlerRegistration(registration);
        }
    }

    @Override
    public boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector) {
        // The empty check is a shortcut; the loop stops at the first link that would notify.
        if (theSecondaryLinks.isEmpty()) {
            return false;
        }
        else {
            for (RemoteServerSecondaryLink link : theSecondaryLinks.values()) {
                if (link.wouldNotifyMissingTopicsFor(selector)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void acceptReverseConnection(ReverseConnectionSessionRequest sessionRequest, InboundHandshake handshake) {
        // Once shutdown has set the flag, channels are closed with no handshake response.
        if (thisIsClosing.get()) {
            // Close connections while closing
            sessionRequest.getNetworkChannel().close();
            return;
        }

        String remoteServerName = sessionRequest.getRemoteServerName();
        NetworkChannel networkChannel = sessionRequest.getNetworkChannel();

        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        // An unknown name, or a link that is not a secondary acceptor, gets a not-found response
        // at the current protocol version before the channel is closed.
        if (link == null || link.getType() != Type.SECONDARY_ACCEPTOR) {
            LOG.warn("REMOTE_SERVER_SECONDARY_ACCEPTOR_UNKNOWN", remoteServerName);
            handshake.respond(createResponse(CURRENT_VERSION, SECONDARY_ACCEPTOR_NOT_FOUND));
            networkChannel.close();
        }
        else {
            // The version comes from the requester's offered version. The acceptance is sent
            // before the channel is passed on, and the cast relies on secondary acceptor links
            // being ReverseConnectionAcceptor instances.
            ProtocolVersion negotiatedProtocol =
                theProtocolNegotiator.calculateProtocol(sessionRequest.getProtocolVersion());
            handshake.respond(createResponse(negotiatedProtocol, REVERSE_CONNECTION_ACCEPTED));
            ((ReverseConnectionAcceptor) link).acceptConnection(
                sessionRequest.getRequestId(),
                networkChannel,
                negotiatedProtocol);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient, String serverName, String requestId
    ) {
        // Delegates under the instance lock, so it cannot interleave with a synchronized load or
        // removal.
        return thePrimaryLinkManager.registerSecondaryAcceptor(internalClient, serverName, requestId);
    }

    @Override
    public List<MissingTopicNotifier> missingTopicNotifiersFor(SessionId origin, InternalTopicSelector selector) {
        // This read is not locked, so a link added at the same moment may be missed.
        if (theSecondaryLinks.isEmpty()) {
            return NO_MISSING_TOPIC_NOTIFIERS;
        }
        else {
            List<MissingTopicNotifier> notifiers;
            // The links are walked under the instance lock, so the list reflects a state between
            // loads and removals. Links that return null add nothing, and the result can be empty
            // even when links exist.
            synchronized (this) {
                notifiers = new ArrayList<>(theSecondaryLinks.size());
                for (RemoteServerSecondaryLink link : theSecondaryLinks.values()) {
                    MissingTopicNotifier notifier = link.getMissingTopicNotifier(origin, selector);
                    if (notifier != null) {
                        notifiers.add(notifier);
                    }
                }
            }

            return notifiers;
        }
    }

    private RemoteServerListenerRegistration addPendingListenerRegistration(
        RemoteServerListenerRegistration registration) {
        synchronized (thePendingListeners) {
            // The first computeIfAbsent creates the identity map for the name, and the second
            // keeps the first registration seen for a listener. For example, registering the same
            // listener twice for a name that does not exist yet returns the first registration
            // both times.
            Map<RemoteServerListener, RemoteServerListenerRegistration> listenerMap =
                thePendingListeners.computeIfAbsent(registration.getServerName(), k -> new IdentityHashMap<>());
            return listenerMap.computeIfAbsent(registration.getListener(), k -> registration);
        }
    }

    private TopicRemovalStateQueryHandlerRegistration addPendingQueryHandlerRegistration(
        TopicRemovalStateQueryHandlerRegistration registration) {
        synchronized (thePendingQueryHandlers) {
            // If a registration is already pending for the name, it is kept when its handler is
            // the same object and rejected otherwise; when the exception is thrown the map is left
            // unchanged. For example, pending handler H under "a" plus a new registration with H
            // returns the existing one, while a handler K throws.
            return thePendingQueryHandlers.compute(registration.getServerName(), (k, v) -> {
                if (v != null) {
                    if (v.getQueryHandler() != registration.getQueryHandler()) {
                        throw new IllegalStateException(
                            "Query handler " + v.getQueryHandler() + " already registered"
                        );
                    }
                    return v;
                }
                else {
                    return registration;
                }
            });
        }
    }

    private void unregisterLinkListener(RemoteServerListenerRegistration registration) {
        String serverName = registration.getServerName();
        RemoteServerListener listener = registration.getListener();

        // Unregisters from the link if one exists now, and otherwise from the pending map.
        RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);
        if (link != null) {
            link.unregisterListener(listener);
        }
        else {
            synchronized (thePendingListeners) {
                Map<RemoteServerListener, RemoteServerListenerRegistration> pending =
                    thePendingListeners.get(serverName);
                if (pending != null) {
                    // The name's entry is dropped once its last listener goes, so empty identity
                    // maps do not build up.
                    if (pending.remove(listener) != null) {
                        if (pending.isEmpty()) {
                            thePendingListeners.remove(serverName);
                        }
                    }
                }
            }
        }
    }

    private void unregisterQueryHandler(TopicRemovalStateQueryHandlerRegistration registration) {
        String serverName = registration.getServerName();
        TopicRemovalStateQueryHandler handler = registration.getQueryHandler();

        RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);
        if (link != null) {
            link.unregisterTopicRemovalStateQueryHandler(handler);
        }
        else {
            synchronized (thePendingQueryHandlers) {
                // The two-argument remove only drops the entry if it still maps to this
                // registration, so a stale handle cannot remove a different handler's
                // registration.
                thePendingQueryHandlers.remove(serverName, registration);
            }
        }
    }

    private void resolveNewSecondaryServer(RemoteServerSecondaryLink link) {
        String serverName = link.getServerName();

        // Only the link still stored under the name is resolved. If it was removed or replaced,
        // nothing is attached, and a replacing link's own queued task handles the pending
        // registrations.
        if (theSecondaryLinks.get(serverName) == link) {
            synchronized (thePendingListeners) {
                Map<RemoteServerListener, RemoteServerListenerRegistration> pendingListenersMap =
                    thePendingListeners.remove(serverName);
                if (pendingListenersMap != null) {
                    pendingListenersMap.values().forEach(link::registerListener);
                }
            }
            synchronized (thePendingQueryHandlers) {
                TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
                    thePendingQueryHandlers.remove(serverName);
                if (queryHandlerRegistration != null) {
                    link.registerTopicRemovalStateQueryHandler(queryHandlerRegistration);
                }
            }
        }
        // Otherwise the link has been removed or replaced, so nothing is done
    }

    private void resolveNewSecondaryServers(List<RemoteServerSecondaryLink> links) {
        // Resolves each link from one doLoadRemoteServers call in list order.
        links.forEach(this::resolveNewSecondaryServer);
    }

    private synchronized void performServerRemoval(String serverName) {
        // Taking the link out of the map first means that later unregister calls fall through to
        // the pending maps that this method refills.
        RemoteServerSecondaryLink link = theSecondaryLinks.remove(serverName);
        if (link == null) {
            // A name with no secondary link is passed to the primary link manager; an unknown name
            // goes there too.
            thePrimaryLinkManager.remove(serverName);
            return;
        }

        TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration = link.getTopicRemovalStateQueryHandler();
        // The query handler registration is returned to the pending map so that it is registered
        // again if the server is added again.
        if (queryHandlerRegistration != null) {
            // Kept pending so it is re-registered if the server is added again
            addPendingQueryHandlerRegistration(queryHandlerRegistration);
        }

        // The registrations returned by onRemoval go back to the pending listeners for the same
        // reason.
        link.onRemoval().forEach(this::addPendingListenerRegistration);
    }

    @Override
    public void shutDown() {
        // Queued so that shutdown runs after any earlier queued work.
        theSerialDispatcher.put(this::doShutDown);
    }

    private synchronized void doShutDown() {
        // compareAndSet makes the shutdown body run at most once. Setting the flag also makes
        // acceptReverseConnection close new connections from this point.
        if (thisIsClosing.compareAndSet(false, true)) {
            // The dispatcher is closed from a task that runs on it, so this shutdown work still
            // finishes.
            theSerialDispatcher.close();

            // The registrations returned by onRemoval are ignored here because the pending maps
            // are cleared just after.
            theSecondaryLinks.values().forEach(RemoteServerSecondaryLink::onRemoval);
            theSecondaryLinks.clear();

            synchronized (thePendingListeners) {
                thePendingListeners.clear();
            }

            synchronized (thePendingQueryHandlers) {
                thePendingQueryHandlers.clear();
            }
        }
    }

    /**
     * Unregistering goes through the manager by server name, so it reaches whatever link, or
     * pending entry, holds the name at that time, not the one present when the registration was
     * made.
     */
    private final class RemoteServerListenerRegistrationImpl
        implements RemoteServerListenerRegistration {

        private final String theRemoteServerName;
        private final RemoteServerListener theListener;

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
            unregisterLinkListener(this);
        }
    }

    /**
     * Like the listener registration, unregistering resolves the server name at call time against
     * the links and then the pending map.
     */
    private final class TopicRemovalStateQueryHandlerRegistrationImpl
        implements TopicRemovalStateQueryHandlerRegistration {
        private final String theRemoteServerName;
        private final TopicRemovalStateQueryHandler theQueryHandler;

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
            unregisterQueryHandler(this);
        }
    }
}
