package com.dortaria.diffusion.servers;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryServer;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.security.authentication.RemoteServerConfigurator.RemoteServerConfiguration;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.Session.ErrorHandler;
import com.dortaria.diffusion.client.session.Session.Listener;
import com.dortaria.diffusion.client.session.Session.SessionError;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.dispatcher.Dispatcher;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.servers.RemoteServerRegistry.RemoteServerListenerRegistration;
import com.dortaria.diffusion.servers.RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract {@link RemoteServerSecondaryLink}.
 *
 */
@ThreadSafe
abstract class AbstractRemoteServerSecondaryLink
    extends AbstractRemoteServerLink
    implements RemoteServerSecondaryLink {

    private static final Logger LOG = I18nLogger.getLogger(AbstractRemoteServerSecondaryLink.class);
    private final SecondaryServer theSecondaryServer;
    private final String thePrincipal;
    private final ExtendedSessionFactory theSessionFactory;
    private final ErrorHandler theErrorHandler;
    private final RemoteServerConfigurationProvider theConfigurationProvider;
    private final Predicate<InternalTopicSelector> theMissingTopicNotificationPredicate;
    /**
     * Listeners are keyed by identity, so two listeners that are equal but distinct both register.
     */
    @GuardedBy("theListeners")
    private final Map<RemoteServerListener, RemoteServerListenerRegistration> theListeners = new IdentityHashMap<>();

    /**
     * This is the session last reported to listeners. It is non-null only between notifyConnection
     * and notifyDisconnection, and late registrants receive it.
     */
    @GuardedBy("theListeners")
    private Session theNotifiedSession;
    @GuardedBy("this")
    private TopicRemovalStateQueryHandlerRegistration theRemovalStateQueryHandler = null;
    /**
     * volatile, so that unregisterListener can read it while holding only the listener lock.
     */
    @GuardedBy("this")
    private volatile Session theSession = null;
    @GuardedBy("this")
    private volatile InternalTopics theTopicsFeature;

    /**
     * Constructor.
     *
     * @param secondaryServer the secondary server
     * @param sessionFactory  the session factory
     * @param licence         the local licence
     */
    AbstractRemoteServerSecondaryLink(
        SecondaryServer secondaryServer,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        RemoteServerConfigurationProvider configurationProvider,
        ServerTopicSelectorParser topicSelectorParser) {
        // secondaryServer must also be a RemoteServerDefinition, otherwise a ClassCastException is
        // thrown.
        super((RemoteServerDefinition) secondaryServer, licence);
        theSecondaryServer = secondaryServer;
        thePrincipal = secondaryServer.getPrincipal();
        theSessionFactory = sessionFactory;
        theErrorHandler = new ConnectionErrorHandler(
            secondaryServer.getName());
        theConfigurationProvider = configurationProvider;
        theMissingTopicNotificationPredicate = createMissingTopicNoticationPredicate(
            secondaryServer.getMissingTopicNotificationFilter(),
            topicSelectorParser);
    }

    @Override
    public final RemoteServerListenerRegistration registerListener(
        RemoteServerListenerRegistration registration,
        Dispatcher<Runnable> dispatcher) {
        // Register the listener and trigger the connected callback if the primary/secondary
        // is currently connected.
        final RemoteServerListener listener = registration.getListener();
        final RemoteServerListenerRegistration current;
        // The connected callback runs under the listener lock, so it cannot interleave with
        // notifyConnection or notifyDisconnection, and a new listener sees each connection once.
        synchronized (theListeners) {
            // A repeated registration of the same listener returns the existing registration and
            // triggers no callbacks.
            current = theListeners.putIfAbsent(listener, registration);
            if (current == null && theNotifiedSession != null) {
                listener.onRemoteServerConnected(getServerName(), theNotifiedSession);
            }
        }
        // Can only queue the onListenerRegistered callback if the listener was registered
        if (current == null) {
            // This is dispatched outside the lock, so onListenerRegistered runs asynchronously.
            dispatcher.put(() -> onListenerRegistered(listener));
            return registration;
        }
        return current;
    }

    /**
     * Handle when a listener is successfully registered.
     *
     * @param listener the listener registered
     */
    @GuardedBy("caller")
    abstract void onListenerRegistered(RemoteServerListener listener);

    @Override
    public void unregisterListener(RemoteServerListener listener) {
        final Session session;
        synchronized (theListeners) {
            // The session is read before the state change. It is closed only when the last
            // listener goes while the link is CONNECTED.
            session = theSession;
            // Only handle disconnect/state change if first time listener is removed
            if (!removeListener(listener) ||
                !compareAndSetState(State.CONNECTED, State.INACTIVE) ||
                session == null) {
                return;
            }
            // Ensure session closure is not reported to listeners
            theNotifiedSession = null;
        }
        // Closed outside the listener lock, because close can call back into onSessionClosed.
        session.close();
    }

    /**
     * Remove a listener returning true if it was the last registered listener for the link.
     *
     * @param listener the listener
     * @return true if it was the last registered listener for the link
     */
    protected final boolean removeListener(RemoteServerListener listener) {
        synchronized (theListeners) {
            // Returns false if the listener was not registered, or if others remain.
            return theListeners.remove(listener) != null && theListeners.isEmpty();
        }
    }

    @Override
    public final synchronized TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        TopicRemovalStateQueryHandlerRegistration registration) {
        // Only one handler is held. Registering the same handler again, compared by identity,
        // returns the existing registration. A different handler throws.
        if (theRemovalStateQueryHandler == null) {
            theRemovalStateQueryHandler = registration;
            return registration;
        }
        if (theRemovalStateQueryHandler.getQueryHandler() == registration.getQueryHandler()) {
            return theRemovalStateQueryHandler;
        }
        throw new IllegalStateException(
            registration.getQueryHandler() + " already registered");
    }

    @Override
    public final synchronized void unregisterTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler queryHandler) {
        // Unregistering a handler that is not the current one does nothing.
        if (theRemovalStateQueryHandler != null &&
            theRemovalStateQueryHandler.getQueryHandler() == queryHandler) {
            theRemovalStateQueryHandler = null;
        }
    }

    @Override
    public final synchronized TopicRemovalStateQueryHandlerRegistration getTopicRemovalStateQueryHandler() {
        return theRemovalStateQueryHandler;
    }

    @Override
    public List<RemoteServerListenerRegistration> onRemoval() {
        // CLOSED is set first, so that concurrent connect or fail transitions cannot reopen the
        // link.
        State oldState = getAndSetState(State.CLOSED);
        final List<RemoteServerListenerRegistration> listeners;
        synchronized (theListeners) {
            // This is a copy taken before the map is cleared. It is returned so the caller can
            // re-home the listeners.
            listeners = new ArrayList<>(theListeners.values());
        }
        // Listeners are told of a disconnection only if they had been told of a connection.
        if (oldState == State.CONNECTED) {
            notifyDisconnection();
        }
        final Session sessionToClose;
        synchronized (this) {
            // The session is detached under the lock and closed outside it. onSessionClosed then
            // finds no current session and, because the close is client-initiated, does not call
            // onDisconnected.
            sessionToClose = theSession;
            theSession = null;
            theTopicsFeature = null;
        }
        if (sessionToClose != null) {
            sessionToClose.close();
        }
        synchronized (theListeners) {
            theListeners.clear();
        }
        synchronized (this) {
            theRemovalStateQueryHandler = null;
        }
        return listeners;
    }

    @Override
    public final synchronized boolean wouldNotifyMissingTopicsFor(
        InternalTopicSelector selector) {
        return theMissingTopicNotificationPredicate.test(selector);
    }

    /**
     * Obtain the missing topic notifier for a failover server.
     *
     * @param origin the origin session
     * @param topicSelector the topic selector to notify missing topics to
     * @return the notifier or null if the failover server does not need to be notified
     */
    @Override
    public final MissingTopicNotifier getMissingTopicNotifier(SessionId origin,
        InternalTopicSelector topicSelector) {
        if (theMissingTopicNotificationPredicate.test(topicSelector)) {
            synchronized (this) {
                // Only a CONNECTING link with an attempt in progress defers. Otherwise the link is
                // judged on its state now.
                final CompletableFuture<?> attempt = getState() == State.CONNECTING ? getConnectAttempt() : null;
                if (attempt == null) {
                    return connectedNotifier(origin, topicSelector);
                }
                // Delay notification until connection established
                return (selector, properties, serverNames, serverIds) -> attempt.thenCompose(r -> {
                    final MissingTopicNotifier notifier = connectedNotifier(origin, topicSelector);
                    return notifier == null ?
                        completedFuture(null) :
                        notifier.notify(selector, properties, serverNames, serverIds);
                });
            }
        }
        return null;
    }

    private synchronized MissingTopicNotifier connectedNotifier(
        SessionId origin, InternalTopicSelector topicSelector) {
        // A link that is not connected yields null, meaning this server is not notified.
        if (getState() != State.CONNECTED) {
            if (LOG.isInfoEnabled()) {
                LOG.info("REMOTE_SERVER_MISSING_TOPIC_DELIVERY_FAILURE",
                    getServerName(),
                    topicSelector,
                    origin);
            }
            return null;
        }
        // The feature is bound to the session that is current now.
        final InternalTopics topics = theSession.feature(InternalTopics.class);
        return (selector, properties, serverNames, serverIds) -> topics
            .notifyMissingTopic(selector, properties, serverNames, serverIds)
            .handle((r, ex) -> {
                if (ex != null && LOG.isWarnEnabled()) {
                    LOG.warn("REMOTE_SERVER_MISSING_TOPIC_SERVICE_FAILURE",
                        getServerName(),
                        selector,
                        origin,
                        ex);
                }
                return null;
            });
    }

    /**
     * Obtain a completable future that is completed when the connection attempt is completed.
     *
     * @return completable future completed when the connection attempt is completed or null
     * if a connection attempt has not been started.
     */
    @GuardedBy("caller")
    CompletableFuture<?> getConnectAttempt() {
        // By default there is no attempt, so notifiers are never deferred.
        return null;
    }

    @Override
    public final CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path) {
        final TopicRemovalStateQueryHandler queryHandler;
        synchronized (this) {
            // With no handler registered, the answer is that there are no subscriptions.
            if (theRemovalStateQueryHandler == null) {
                return completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
            }
            queryHandler = theRemovalStateQueryHandler.getQueryHandler();
        }
        // The query runs outside the lock.
        return queryHandler.queryTopicRemovalState(path);
    }

    final String getPrincipal() {
        return thePrincipal;
    }

    /**
     * Return a future for the specified configuration.
     *
     * @return the future configuration
     */
    final CompletableFuture<RemoteServerConfiguration> getConfiguration() {
        return theConfigurationProvider.provide(theSecondaryServer);
    }

    /**
     * @return the session error handler
     */
    final ErrorHandler getErrorHandler() {
        return theErrorHandler;
    }

    /**
     * @return the session factory
     */
    final ExtendedSessionFactory getSessionFactory() {
        return theSessionFactory;
    }

    /**
     * Called when the session is connected to the remote server.
     * Setup internal state to support topic removal state query from the remote server.
     * Set state as connected.
     * Notify listeners that the local server has been connected to the remote server.
     * <p>
     * Called by the server action thread with servers lock held.
     *
     * @param session the connected session
     */
    @GuardedBy("caller")
    final synchronized void setConnected(final Session session) {
        clearFailureMessage();
        final String serverName = getServerName();
        if (LOG.isInfoEnabled()) {
            LOG.info(
                "REMOTE_SERVER_CONNECTED",
                serverName,
                session,
                getPrimaryIdentity());
        }
        // Routing is pointed at this link before the session is published and the state becomes
        // CONNECTED, so removal state queries can be answered once the link is seen as connected.
        theTopicsFeature = session.feature(InternalTopics.class);
        theTopicsFeature.disableValueCaching();
        getTopicRouting(theTopicsFeature).setTopicRemovalStateQueryHandler(this);
        theSession = session;
        setState(State.CONNECTED);
        // Listeners are notified last, after the state is CONNECTED.
        notifyConnection(session);
    }

    private static RemoteServerTopicRouting getTopicRouting(InternalTopics topicsFeature) {
        return (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
    }

    /**
     * Get the primary identity.
     *
     * @return the primary identity
     */
    abstract String getPrimaryIdentity();

    /**
     * @return true if any listeners are registered for the link
     */
    @GuardedBy("caller")
    final boolean hasListeners() {
        synchronized (theListeners) {
            return !theListeners.isEmpty();
        }
    }

    /**
     * Handle when a remote server session is closed.
     * Clears the session held state and, unless the session was closed by
     * the client, handles the disconnection.
     *
     * @param session  the session that closed
     * @param newState the new session state
     */
    synchronized void onSessionClosed(final Session session, final Session.State newState) {
        // A close from a session that is no longer current is ignored. If no session is held, for
        // example after onRemoval, the cleanup still runs.
        if (session != theSession && theSession != null) {
            return;
        }
        if (theTopicsFeature != null) {
            getTopicRouting(theTopicsFeature).setTopicRemovalStateQueryHandler(null);
            theTopicsFeature = null;
        }
        theSession = null;
        // Closes initiated by this client, including those from unregisterListener and onRemoval,
        // do not count as a disconnection.
        if (newState != Session.State.CLOSED_BY_CLIENT) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "REMOTE_SERVER_CONNECTION_LOST",
                    getServerName(),
                    session,
                    getPrimaryIdentity());
            }
            onDisconnected();
        }
    }

    /**
     * Handle a remote server connection session close.
     */
    @GuardedBy("caller")
    abstract void onDisconnected();

    final void notifyConnection(Session session) {
        // Synchronize on listeners to prevent registration callback whilst notifying
        synchronized (theListeners) {
            theNotifiedSession = session;
            theListeners.values()
                .forEach(registration -> registration.getListener().onRemoteServerConnected(getServerName(), session));
        }
    }

    final void notifyDisconnection() {
        // Synchronize on listeners to prevent registration callback whilst notifying
        synchronized (theListeners) {
            theNotifiedSession = null;
            theListeners.values()
                .forEach(registration -> registration.getListener().onRemoteServerDisconnected(getServerName()));
        }
    }

    static Predicate<InternalTopicSelector> createMissingTopicNoticationPredicate(
        String selectorExpression,
        ServerTopicSelectorParser topicSelectorParser) {
        final Predicate<InternalTopicSelector> predicate;
        // No filter means never notify, and "*.*" means always notify.
        if (selectorExpression == null) {
            predicate = selector -> false;
        }
        else if ("*.*".equals(selectorExpression)) {
            predicate = selector -> true;
        }
        else {
            final InternalTopicSelector notifySelector = topicSelectorParser.parse(selectorExpression);
            if (notifySelector.getType() == TopicSelector.Type.SELECTOR_SET) {
                // For a selector set, a match occurs when any component prefix of the queried
                // selector starts with any prefix in the set.
                predicate = selector ->
                    selector.someComponentSelectorMatches(component ->
                        notifySelector.hasPathPrefix(p -> component.getPathPrefix().startsWith(p)));
            }
            else {
                // Example: a filter prefix "a/b" matches a component prefix "a/b/c" but not "a".
                predicate = selector ->
                    selector.someComponentSelectorMatches(component ->
                        component.getPathPrefix().startsWith(notifySelector.getPathPrefix()));
            }
        }
        return predicate;
    }

    /**
     * The session state change listener.
     */
    final class ConnectionListener implements Listener {
        @Override
        public void onSessionStateChanged(
            final Session session,
            final Session.State oldState,
            final Session.State newState) {
            // Reconnection is only logged. CONNECTED_ACTIVE is ignored, and only closed states
            // trigger cleanup.
            if (newState == Session.State.RECOVERING_RECONNECT) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "REMOTE_SERVER_RECONNECTING",
                        getServerName(),
                        session);
                }
            }
            else if(newState != Session.State.CONNECTED_ACTIVE) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "REMOTE_SERVER_SESSION_STATE_CHANGED",
                        getServerName(),
                        session,
                        oldState,
                        newState);
                }
                if (newState.isClosed()) {
                    onSessionClosed(session, newState);
                }
            }
        }
    }

    /**
     * The session error handler, log errors.
     */
    private static final class ConnectionErrorHandler implements ErrorHandler {

        private final String serverName;

        private ConnectionErrorHandler(
            final String serverName) {
            this.serverName = serverName;
        }

        @Override
        public void onError(final Session session, final SessionError error) {
            LOG.warn(
                "REMOTE_SERVER_SESSION_ERROR",
                serverName,
                session,
                error);
        }
    }

}
