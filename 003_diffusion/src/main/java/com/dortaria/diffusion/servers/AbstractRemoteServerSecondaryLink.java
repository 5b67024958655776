/*
 * Keeps the shared state of a secondary link: the registered listeners, at most one topic removal
 * state query handler, and the current session with its topics feature. The package-private
 * getters supply the session factory, principal, credentials and error handler used to open a
 * session. setConnected then routes removal-state queries from that session's topic routing to
 * this link and tells listeners. ConnectionListener passes closed session states to
 * onSessionClosed, which undoes that routing and calls onDisconnected unless the client closed the
 * session. The listener map is locked on itself, while the handler, session and topics feature use
 * this object's monitor. onRemoval closes everything and hands back a snapshot of the listener
 * registrations.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.security.authentication.CredentialsProvider;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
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
 * Common functionality for secondary links.
 */
@ThreadSafe
/* package */ abstract class AbstractRemoteServerSecondaryLink
        extends AbstractRemoteServerLink
        implements RemoteServerSecondaryLink {

    /**
     * The internal logger.
     */
    private static final Logger LOG =
            I18nLogger.getLogger(AbstractRemoteServerSecondaryLink.class);

    /**
     * Principal passed to the credentials provider each time getCredentials is called.
     */
    private final String thePrincipal;

    private final ExtendedSessionFactory theSessionFactory;

    /**
     * One handler per link, built from the server name; it only logs session errors.
     */
    private final Session.ErrorHandler theErrorHandler;

    private final CredentialsProvider theCredentialsProvider;

    /**
     * Built once in the constructor from the configured filter and fixed for the life of the link;
     * getMissingTopicNotifier tests it without taking any lock.
     */
    private final Predicate<InternalTopicSelector>
            theMissingTopicNotificationPredicate;

    /**
     * An IdentityHashMap, so listeners are matched by reference: two distinct listener objects
     * that are equal still get separate entries. Access is synchronized on the map itself rather
     * than on this, so listener bookkeeping does not contend with the handler and session lock.
     */
    @GuardedBy("theListeners")
    private final Map<RemoteServerListener, RemoteServerListenerRegistration>
            theListeners = new IdentityHashMap<>();

    /**
     * Null when no handler is registered, in which case queryTopicRemovalState answers
     * SATISFIED_NO_SUBSCRIPTIONS at once.
     */
    @GuardedBy("this")
    private TopicRemovalStateQueryHandlerRegistration
            theRemovalStateQueryHandler;

    /**
     * Current session.
     */
    @GuardedBy("this")
    private volatile Session theSession;

    /**
     * Current topics feature.
     */
    @GuardedBy("this")
    private volatile InternalTopics theTopicsFeature;

    /**
     * Constructor.
     *
     * @param secondaryServer The secondary server definition.
     * @param sessionFactory The session factory.
     * @param licence The server limits definition.
     * @param credentialsProvider The credentials provider.
     * @param topicSelectorParser The topic selector parser.
     */
    AbstractRemoteServerSecondaryLink(
            RemoteServers.SecondaryServer secondaryServer,
            ExtendedSessionFactory sessionFactory,
            LicenceQuery licence,
            CredentialsProvider credentialsProvider,
            ServerTopicSelectorParser topicSelectorParser) {

        // The secondary server definition must also be a RemoteServerDefinition, or construction
        // fails with a ClassCastException.
        super((RemoteServerDefinition) secondaryServer, licence);

        theRemovalStateQueryHandler = null;
        theSession = null;

        thePrincipal = secondaryServer.getPrincipal();
        theSessionFactory = sessionFactory;
        theErrorHandler =
                new ConnectionErrorHandler(secondaryServer.getName());
        theCredentialsProvider = credentialsProvider;
        theMissingTopicNotificationPredicate =
                createMissingTopicNoticationPredicate(
                        secondaryServer.getMissingTopicNotificationFilter(),
                        topicSelectorParser);
    }

    /**
     * putIfAbsent under the map lock makes registration idempotent per listener object. Only the
     * first registration triggers onListenerRegistered, and that call runs outside the map lock. A
     * repeat returns the registration already stored, not the one passed in.
     */
    @Override
    public final RemoteServerListenerRegistration registerListener(
            RemoteServerListenerRegistration listenerRegistration) {

        final RemoteServerListener listener = listenerRegistration.getListener();
        final RemoteServerListenerRegistration value;

        synchronized (theListeners) {
            value = theListeners.putIfAbsent(listener, listenerRegistration);
        }

        if (value == null) {
            onListenerRegistered(listener);
            return listenerRegistration;
        } else {
            return value;
        }
    }

    /**
     * Called when a listener is registered.
     */
    @GuardedBy("caller")
    abstract void onListenerRegistered(RemoteServerListener listener);

    /**
     * onNoMoreListeners fires only when this call actually removed an entry and left the map
     * empty, so unregistering an unknown listener never triggers it. The callback runs while the
     * map lock is still held.
     */
    @Override
    public final void unregisterListener(RemoteServerListener listener) {
        synchronized (theListeners) {
            RemoteServerListenerRegistration value =
                    theListeners.remove(listener);
            if (value != null && theListeners.isEmpty()) {
                onNoMoreListeners();
            }
        }
    }

    /**
     * Called when the last listener is unregistered.
     */
    @GuardedBy("caller")
    abstract void onNoMoreListeners();

    /**
     * Registering the same handler object again returns the existing registration; a different
     * handler, compared by reference, fails with IllegalStateException until the first one is
     * unregistered.
     */
    @Override
    public final synchronized TopicRemovalStateQueryHandlerRegistration
            registerTopicRemovalStateQueryHandler(
                    TopicRemovalStateQueryHandlerRegistration handler) {
        if (theRemovalStateQueryHandler == null) {
            theRemovalStateQueryHandler = handler;
            return handler;
        } else {
            if (theRemovalStateQueryHandler.getQueryHandler()
                    == handler.getQueryHandler()) {
                return theRemovalStateQueryHandler;
            } else {
                throw new IllegalStateException(
                        handler.getQueryHandler() + " already registered");
            }
        }
    }

    /**
     * Clears the registration only if the given handler is the registered one by reference; any
     * other handler is ignored.
     */
    @Override
    public final synchronized void unregisterTopicRemovalStateQueryHandler(
            TopicRemovalStateQueryHandler handler) {
        if (theRemovalStateQueryHandler != null
                && theRemovalStateQueryHandler.getQueryHandler() == handler) {
            theRemovalStateQueryHandler = null;
        }
    }

    @Override
    public final synchronized
            TopicRemovalStateQueryHandlerRegistration
            getTopicRemovalStateQueryHandler() {
        return theRemovalStateQueryHandler;
    }

    /**
     * The order matters. The state is set to CLOSED first. The listeners are copied before the map
     * is cleared, so the caller still gets them. Disconnection is announced only if the link was
     * CONNECTED, and the session is closed before listeners and handler are dropped.
     */
    @Override
    public List<RemoteServerListenerRegistration> onRemoval() {
        final State oldState = getAndSetState(State.CLOSED);
        final List<RemoteServerListenerRegistration> listeners;

        synchronized (theListeners) {
            listeners = new ArrayList<>(theListeners.values());
        }

        // Runs while the listener map is still populated, so the current listeners receive the
        // disconnection.
        if (oldState == State.CONNECTED) {
            notifyDisconnection();
        }

        // The volatile field is read once into a local and handled without this object's lock.
        final Session session = theSession;
        if (session != null) {
            session.close();
            theSession = null;
            theTopicsFeature = null;
        }

        synchronized (theListeners) {
            theListeners.clear();
        }

        synchronized (this) {
            theRemovalStateQueryHandler = null;
        }
        return listeners;
    }

    /**
     * Synchronized although the predicate is final, so this call serializes with the link's other
     * synchronized methods.
     */
    @Override
    public final synchronized boolean wouldNotifyMissingTopicsFor(
            InternalTopicSelector topicSelector) {
        return theMissingTopicNotificationPredicate.test(topicSelector);
    }

    @Override
    public final MissingTopicNotifier getMissingTopicNotifier(
            SessionId origin,
            InternalTopicSelector topicSelector) {

        // The predicate is tested before locking, so selectors outside the filter get null without
        // contention. A null result also comes back when the link is not connected, after an info
        // log.
        if (theMissingTopicNotificationPredicate.test(topicSelector)) {
            synchronized (this) {
                if (getState() != State.CONNECTED) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(
                                "REMOTE_SERVER_MISSING_TOPIC_DELIVERY_FAILURE",
                                getServerName(),
                                topicSelector,
                                origin);
                    }

                    return null;
                } else {
                    // The topics feature is taken from the session current at this call and
                    // captured by the returned notifier, which keeps using it even if the session
                    // later changes.
                    final InternalTopics topics =
                            theSession.feature(InternalTopics.class);
                    return (topicSelectorString,
                            categoryProperties,
                            topicPropertiesIncoming,
                            topicPropertiesOutgoing
                    ) -> topics.notifyMissingTopic(
                            topicSelectorString,
                            categoryProperties,
                            topicPropertiesIncoming,
                            topicPropertiesOutgoing
                    ).handle((r, ex) -> {
                        // Any failure from the notification is logged with the server, selector
                        // and origin. The handle stage then returns null, so the failure is not
                        // propagated further.
                        if (ex != null && LOG.isWarnEnabled()) {
                            LOG.warn(
                                    "REMOTE_SERVER_MISSING_TOPIC_SERVICE_FAILURE",
                                    getServerName(),
                                    topicSelectorString,
                                    origin,
                                    ex);
                        }
                        return null;
                    });
                }
            }
        }

        // Reached when the filter does not cover the selector.
        return null;
    }

    /**
     * The handler is read under this object's lock but queried outside it, so a slow query does
     * not block handler registration or removal.
     */
    @Override
    public final CompletableFuture<TopicRemovalStateResponse>
            queryTopicRemovalState(String topicPath) {

        final TopicRemovalStateQueryHandler handler;
        synchronized (this) {
            if (theRemovalStateQueryHandler == null) {
                return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
            }

            handler = theRemovalStateQueryHandler.getQueryHandler();
        }

        return handler.queryTopicRemovalState(topicPath);
    }

    /**
     * @return The principal to connect as.
     */
    final String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return The credentials to connect with.
     */
    final CompletableFuture<Credentials> getCredentials() {
        // Credentials are requested asynchronously, afresh for each call, for the configured
        // principal.
        return theCredentialsProvider.requestCredentials(getPrincipal());
    }

    /**
     * @return An error handler that logs errors.
     */
    final Session.ErrorHandler getErrorHandler() {
        return theErrorHandler;
    }

    /**
     * @return The session factory.
     */
    final ExtendedSessionFactory getSessionFactory() {
        return theSessionFactory;
    }

    /**
     * Records new session.
     *
     * @param session The new session.
     */
    @GuardedBy("caller")
    final void setConnected(Session session) {
        // The order matters. The failure message is cleared and the state set to CONNECTED. Value
        // caching is disabled on the topics feature, and this link is installed as the
        // removal-state handler in its routing. Only then is the session published, and listeners
        // are notified last, so they see a fully wired connection.
        clearFailureMessage();

        final String serverName = getServerName();

        setState(State.CONNECTED);

        if (LOG.isInfoEnabled()) {
            LOG.info("REMOTE_SERVER_CONNECTED",
                    serverName,
                    session,
                    getPrimaryIdentity());
        }

        theTopicsFeature = session.feature(InternalTopics.class);

        /*
        Do not allow values to be cached.
         */
        theTopicsFeature.disableValueCaching();
        // Installs this link as the routing's removal-state query handler, so queries arriving
        // over the session reach queryTopicRemovalState; onSessionClosed sets it back to null.
        getTopicRouting(theTopicsFeature)
                .setTopicRemovalStateQueryHandler(this);
        theSession = session;

        notifyConnection(session);
    }

    /**
     * Get current topic routing.
     *
     * @param topicsFeature topics feature
     * @return topic routing
     */
    private static RemoteServerTopicRouting getTopicRouting(
            final InternalTopics topicsFeature) {

        // Fails with ClassCastException if the feature's routing is not a
        // RemoteServerTopicRouting.
        return (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
    }

    /**
     * @return a string representing the primary identity of the secondary link,
     * for use in logging and errors.
     */
    abstract String getPrimaryIdentity();

    /**
     * @return The component's current session.
     */
    @GuardedBy("caller")
    final Session getSession() {
        return theSession;
    }

    /**
     * @param session The current session.
     * @param topicsFeature The current topics feature.
     */
    @GuardedBy("caller")
    final void setSession(Session session, InternalTopics topicsFeature) {
        // Replaces both references without touching topic routing, link state or listeners.
        theSession = session;
        theTopicsFeature = topicsFeature;
    }

    /**
     * @return Were there registered listeners?
     */
    @GuardedBy("caller")
    final boolean hasListeners() {
        // Holds the map lock only for the check, so the answer may already be stale when the
        // caller uses it.
        synchronized (theListeners) {
            return !theListeners.isEmpty();
        }
    }

    /**
     * Close the current session.
     */
    final void closeSession() {
        // Only clears the session reference; the topics feature and its routing hook stay in place
        // until onSessionClosed runs for the closed session.
        final Session session = theSession;
        if (session != null) {
            session.close();
        }
        theSession = null;
    }

    /**
     * Called when session is closed.
     *
     * @param session Session.
     * @param newState The new session state.
     */
    synchronized void onSessionClosed(
            Session session,
            final Session.State newState) {

        // Unhooks this link from the closed session's routing before dropping the feature, so that
        // routing no longer sends removal-state queries here.
        if (theTopicsFeature != null) {
            getTopicRouting(theTopicsFeature)
                    .setTopicRemovalStateQueryHandler(null);
            theTopicsFeature = null;
        }
        theSession = null;

        // CLOSED_BY_CLIENT means this side closed the session, through closeSession or onRemoval,
        // so no disconnection is logged and onDisconnected is skipped; every other closed state
        // takes this branch.
        if (newState != Session.State.CLOSED_BY_CLIENT) {
            /*
            Not closed by this side, so treat as a disconnection.
             */
            logConnectionLost(session, getPrimaryIdentity());

            onDisconnected();
        }
    }

    /**
     * Called when session is deemed to be closed.
     */
    @GuardedBy("caller")
    abstract void onDisconnected();

    /**
     * Notify registered listeners of connection.
     *
     * @param session The current session.
     */
    final void notifyConnection(Session session) {
        // Listener callbacks run while the map lock is held, so registrations and removals from
        // other threads wait until every listener has been called.
        synchronized (theListeners) {
            theListeners.values().forEach(listener ->
                    listener.getListener().onRemoteServerConnected(
                            getServerName(), session));
        }
    }

    /**
     * Notify registered listeners of disconnection.
     */
    final void notifyDisconnection() {
        synchronized (theListeners) {
            theListeners.values().forEach(listener ->
                    listener.getListener().onRemoteServerDisconnected(
                            getServerName()));
        }
    }

    /**
     * @param selector The topic selector filter.
     * @param topicSelectorParser The topic selector parser.
     * @return The predicate for whether to deliver missing topic
     *         notifications
     */
    static Predicate<InternalTopicSelector>
            createMissingTopicNoticationPredicate(
                    String selector,
                    ServerTopicSelectorParser topicSelectorParser) {
        // Three cases: a null filter never notifies, the literal "*.*" always notifies, and any
        // other string is parsed into a selector whose path prefixes decide the result.
        if (selector == null) {
            return notifySelector -> false;
        } else if ("*.*".equals(selector)) {
            return notifySelector -> true;
        } else {
            final InternalTopicSelector notifySelector =
                    topicSelectorParser.parse(selector);

            // For a selector set, an incoming selector qualifies when some component's path prefix
            // starts with a prefix offered by the set's hasPathPrefix check. For example, a
            // component prefix "a/x" qualifies if the set offers "a/".
            if (notifySelector.getType() == TopicSelector.Type.SELECTOR_SET) {
                return topicSelector -> topicSelector.someComponentSelectorMatches(
                        componentSelector ->
                                notifySelector.hasPathPrefix(notifySelectorPrefix ->
                                        componentSelector
                                                .getPathPrefix()
                                                .startsWith(notifySelectorPrefix)));
            } else {
                // For a single selector, a component qualifies when its path prefix starts with
                // the filter's prefix. With a filter prefix "foo/", a component prefix "foo/bar"
                // qualifies, while "fo" does not.
                return topicSelector -> topicSelector.someComponentSelectorMatches(
                        componentSelector -> componentSelector
                                .getPathPrefix()
                                .startsWith(notifySelector.getPathPrefix()));
            }
        }
    }

    /**
     * Handles session errors.
     */
    private static final class ConnectionErrorHandler
            implements Session.ErrorHandler {

        private final String serverName;

        private ConnectionErrorHandler(String serverName) {
            this.serverName = serverName;
        }

        /**
         * Only logs at warn level; the session and the link state are left unchanged.
         */
        @Override
        public void onError(Session session, Session.SessionError errorReason) {
            LOG.warn("REMOTE_SERVER_SESSION_ERROR",
                    serverName,
                    session,
                    errorReason);
        }
    }

    /**
     * Track session state changes.
     */
    final class ConnectionListener
            implements Session.Listener {

        /**
         * RECOVERING_RECONNECT is only logged as a warning, and CONNECTED_ACTIVE is ignored. Any
         * other state is logged at info level, and a closed state is passed to onSessionClosed.
         */
        @Override
        public void onSessionStateChanged(
                Session session,
                Session.State oldState,
                Session.State newState) {

            if (newState == Session.State.RECOVERING_RECONNECT) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("REMOTE_SERVER_RECONNECTING",
                            getServerName(),
                            session);
                }
            } else if (newState != Session.State.CONNECTED_ACTIVE) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("REMOTE_SERVER_SESSION_STATE_CHANGED",
                            getServerName(),
                            session,
                            oldState,
                            newState);
                }

                if (newState.isClosed()) {
                    // onSessionClosed synchronizes on the enclosing link, so this callback waits
                    // for any other synchronized link method to finish.
                    onSessionClosed(session, newState);
                }
            }
        }
    }
}
