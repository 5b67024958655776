package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The bundle of services used to support the session event functionality.
 *
 */
@ThreadSafe
public class SessionEventServicesImpl implements SessionEventServices {

    /**
     * Thread-safe: both maps below are guarded by this instance's monitor and updated together.
     * Each key in theDispatchers also appears in the set for its session in theListenersBySession.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(
            SessionEventServicesImpl.class);

    private final ClientSessions theClientSessions;
    private final SessionEventNotifiers theNotifiers;
    private final ScheduledExecutorService theExecutor;
    private final SessionIndex theSessionIndex;
    private final OneWayServiceLocator theOneWayServiceLocator;
    private final SessionEventSenderFactories theSenderFactories;

    /**
     * At most one dispatcher per key, where a key is a session and conversation pair.
     */
    @GuardedBy("this")
    private final Map<SessionEventListenerKey, SessionEventDispatcher> theDispatchers = new HashMap<>();

    /**
     * Keys grouped by session so a closing session can drop all its listeners. A session's entry
     * is removed once its set is empty, so entries never hold empty sets.
     */
    @GuardedBy("this")
    private final Map<InternalSessionId, Set<SessionEventListenerKey>> theListenersBySession = new HashMap<>();

    /**
     * Constructor.
     * @param clientSessions client sessions
     * @param notifiers session event notifiers
     * @param senderFactories session event sender factories
     * @param sessionIndex the session index
     * @param oneWayServiceLocator the one way service locator
     * @param threadPools common thread pools
     */
    public SessionEventServicesImpl(
            ClientSessions clientSessions,
            SessionEventNotifiers notifiers,
            SessionEventSenderFactories senderFactories,
            SessionIndex sessionIndex,
            OneWayServiceLocator oneWayServiceLocator,
            CommonThreadPools threadPools) {

        theClientSessions = clientSessions;
        theNotifiers = notifiers;
        theSenderFactories = senderFactories;
        theSessionIndex = sessionIndex;
        theOneWayServiceLocator = oneWayServiceLocator;
        theExecutor = threadPools.getBackgroundThreadPool();

        // Closing a session removes every listener that session registered.
        clientSessions.addCloseListener(client ->
                sessionClosed(client.getSessionId()));
    }
    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.clients.properties.listeners.
     * SessionEventServices
     * #registerListener(com.dortaria.diffusion.clients.InternalClient,
     * com.dortaria.diffusion.command.commands.control.client.
     * SessionEventListenerRegistrationRequest)
     */
    @Override
    public final CompletionStage<ErrorReportList> registerListener(
            InternalClient client,
            SessionEventListenerRegistrationRequest request) {

        // A bad session filter completes the result with the parser errors. A duplicate key fails
        // it with HandlerConflictException. Otherwise it completes with SUCCESS and dispatch is
        // started.
        LOG.debug("Registering session event listener for client {}", client);

        final SessionEventListenerContext context;
        try {
            // Parsing happens before anything is created or stored, so a bad filter leaves no
            // trace in the maps.
            context = createListenerContext(request);
        }
        catch (ParseQueryException ex) {
            LOG.debug("Failed to register listener for client {}"
                    + " - Invalid session query", client);
            return CompletableFuture.completedFuture(new ErrorReportList(ex.getErrors()));
        }

        final ConversationId cid = request.getConversationID();
        // The key includes the conversation, so one session can hold several listeners on
        // different conversations.
        final SessionEventListenerKey key =
                new SessionEventListenerKey(client.getSessionId(), cid);

        // The sender is chosen by the client's protocol version.
        final SessionEventDispatcher dispatcher = new SessionEventDispatcherImpl(
                key,
                theSenderFactories
                        .getFactory(client.getProtocolVersion())
                        .create(cid, client, theOneWayServiceLocator),
                context
        );

        try {
            // This is the only duplicate check. On conflict the dispatcher built above is dropped
            // without ever being given to the notifiers.
            putDispatcher(dispatcher);
        }
        catch (HandlerConflictException ex) {
            final String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
            return CompletableFuture.failedFuture(new HandlerConflictException(message));
        }

        // startDispatch is handed to the returned future's after-action rather than called here.
        // The dispatcher is already in the maps, so a removal in between is seen by
        // initialiseDispatcher.
        AfterActionCompletableFuture<ErrorReportList> result =
                new AfterActionCompletableFuture<>(
                        () -> startDispatch(dispatcher));

        result.complete(ErrorReportList.SUCCESS);
        LOG.info("SESSION_EVENT_LISTENER_REGISTERED", key);

        return result;
    }

    /**
     * Put a session event dispatcher in to the dispatch maps of the
     * session event services. Assumes that any necessary authorisation
     * has been performed.
     * @param dispatcher the dispatcher
     * @throws HandlerConflictException if the dispatcher is incompatible with
     * existing dispatchers.
     */
    protected final synchronized void putDispatcher(
            SessionEventDispatcher dispatcher) throws HandlerConflictException {

        // putIfAbsent keeps any existing dispatcher, so the rejected one never replaces it.
        final SessionEventListenerKey key = dispatcher.getListenerKey();
        final SessionEventDispatcher currentDispatcher =
                theDispatchers.putIfAbsent(key, dispatcher);
        if (currentDispatcher != null) {
            throw new HandlerConflictException(
                    "A session event listener is already registered for "
                    + key);
        }
        // Indexed by session only after the put succeeds, so a rejected dispatcher never appears
        // in the per-session set.
        theListenersBySession
                .computeIfAbsent(key.getSessionId(), s -> new HashSet<>())
                .add(key);
    }

    /**
     * Start the dispatch of events to the specified dispatcher.
     * @param dispatcher the dispatcher to start
     * @return false if the dispatcher was removed before dispatch started
     */
    protected boolean startDispatch(SessionEventDispatcher dispatcher) {

        synchronized (this) {
            // Skip a dispatcher that was removed before dispatch started.
            if (theDispatchers.get(dispatcher.getListenerKey()) != dispatcher) {
                return false;
            }
            theNotifiers.addNotifier(dispatcher);
        }

        // We need to initialise the dispatcher on the background thread but if
        // we do that before the dispatcher is registered as a listener there
        // is potential for missing events.
        theExecutor.execute(
                () -> initialiseDispatcher(dispatcher.getListenerKey()));
        return true;
    }

    /*
     * Initialise the dispatcher for the specified listener.
     */
    private synchronized void initialiseDispatcher(
            SessionEventListenerKey key) {

        // The key is looked up again because the listener may be removed between startDispatch and
        // this task. Null means it was removed and there is nothing to initialise. Holding the
        // monitor stops a removal from interleaving with initialisation.
        final SessionEventDispatcher dispatcher = theDispatchers.get(key);
        if (dispatcher != null) {
            final Query<SessionProperties> sessionQuery =
                    dispatcher.getListenerContext().getSessionQuery();
            // A null query means no filter was given, so the dispatcher starts with every client.
            // Otherwise it starts with only the clients the index matches.
            dispatcher.initialise(
                    sessionQuery == null
                    ? theClientSessions.getClients()
                    : (theSessionIndex.evaluateClients(sessionQuery)));
        }
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.clients.properties.listeners.
     * SessionEventServices
     * #deregisterListener(com.dortaria.diffusion.session.impl.
     *  InternalSessionId, com.dortaria.diffusion.conversation.
     *  ConversationId)
     */
    @Override
    public final void deregisterListener(
            InternalSessionId sessionId,
            ConversationId cid) {
        // An unknown key is a no-op and is not logged.
        doRemoveDispatcher(new SessionEventListenerKey(sessionId, cid));
    }

    /*
     * Called when a session closes. Removes all listeners for the session.
     */
    private synchronized void sessionClosed(InternalSessionId sessionId) {

        // Runs under the monitor. The synchronized removeDispatcher re-enters the same lock
        // through doRemoveDispatcher.
        final Set<SessionEventListenerKey> listeners =
                theListenersBySession.get(sessionId);
        if (listeners != null) {
            // Create a copy of the listeners set as doRemoveDispatcher
            // updates the set.
            new HashSet<>(listeners).forEach(this::doRemoveDispatcher);
        }
    }

    /*
     * Remove the listener from the map and associated logging.
     */
    private void doRemoveDispatcher(SessionEventListenerKey key) {

        // Logged only when something was removed, so deregistering twice, or closing after
        // deregistering, logs once.
        if (removeDispatcher(key)) {
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED", key);
        }
    }

    /**
     * Remove a dispatcher from the services maps. Return {@code true} if a
     * dispatcher was actually removed, {@code false} otherwise.
     * @param key the key for the dispatcher to remove
     * @return {@code true} if a dispatcher has been removed
     */
    protected synchronized boolean removeDispatcher(
            SessionEventListenerKey key) {

        // Removes the key from both maps, keeping them consistent. The session's set is dropped
        // when it becomes empty.
        final SessionEventDispatcher dispatcher =
                theDispatchers.remove(key);
        if (dispatcher != null) {
            final InternalSessionId sessionId = key.getSessionId();
            final Set<SessionEventListenerKey> listeners =
                    theListenersBySession.get(sessionId);
            if (listeners != null) {
                listeners.remove(key);
                if (listeners.isEmpty()) {
                    theListenersBySession.remove(sessionId);
                }
            }

            // Taken out of the notifiers before it is closed.
            theNotifiers.removeNotifier(dispatcher);
            dispatcher.close();
            return true;
        }
        return false;
    }

    /*
     * Create the context for this listener.
     */
    protected final SessionEventListenerContext createListenerContext(
            SessionEventListenerRegistrationRequest request)
                                throws ParseQueryException {
        // A null filter gives a null query, which initialiseDispatcher treats as all sessions.
        final String sessionFilter = request.getSessionFilter();
        Query<SessionProperties> sessionQuery = sessionFilter == null
                ? null
                : theSessionIndex.parseQuery(sessionFilter);

        return new SessionEventListenerContext(
                request.isClusterAware(),
                sessionFilter,
                sessionQuery,
                request.getRequestedProperties(),
                request.getSessionStartTime());
    }

    /**
     * Get the one way service locator.
     * @return the locator
     */
    protected final OneWayServiceLocator getOneWayServiceLocator() {
        return theOneWayServiceLocator;
    }

    /**
     * Get the background executor.
     * @return the executor
     */
    @Override
    public final ScheduledExecutorService getExecutor() {
        return theExecutor;
    }

    /**
     * Get the session event sender factories.
     * @return The factories.
     */
    @Override
    public final SessionEventSenderFactories getSenderFactories() {
        return theSenderFactories;
    }

    /**
     * Get the dispatcher for the specified listener.
     * @param key the key for the listener.
     * @return the dispatcher if one exists
     */
    final synchronized SessionEventDispatcher getDispatcher(
            SessionEventListenerKey key) {

        // Null when no dispatcher is registered for the key.
        return theDispatchers.get(key);
    }

    @Override
    public String toString() {
        return "SessionEventServices";
    }
}
