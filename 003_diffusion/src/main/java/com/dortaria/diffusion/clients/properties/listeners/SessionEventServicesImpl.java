package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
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
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation for {@link SessionEventServices}.
 *
 */
@ThreadSafe
public class SessionEventServicesImpl implements SessionEventServices {

    private static final I18nLogger LOG = I18nLogger.getLogger(SessionEventServicesImpl.class);

    // a client sessions to listen for session events.
    private final ClientSessions theClientSessions;
    // the notifiers of session changes, from which to receive the session events.
    private final SessionEventNotifiers theNotifiers;
    // the executor to use to receive and send session events.
    private final ScheduledExecutorService theExecutor;
    // used to supply sessions that fulfill a filter query.
    private final SessionIndex theSessionIndex;
    // the locator for creating one way services.
    private final OneWayServiceLocator theOneWayServiceLocator;

    // active dispatchers by listener key
    @GuardedBy("this")
    private final Map<SessionEventListenerKey, SessionEventDispatcher>
            theDispatchers = new HashMap<>();

    // listener keys by the session that registered them
    @GuardedBy("this")
    private final Map<InternalSessionId, Set<SessionEventListenerKey>> theListenersBySession = new HashMap<>();

    /**
     * Constructor.
     *
     * @param clientSessions - the {@link ClientSessions} to listen to for session changes
     * @param notifiers - the session state notifiers to listen to for session events.
     * @param sessionIndex - used to supply sessions that fulfill a filter query.
     * @param oneWayServiceLocator - the catalogue of active services
     * @param threadPools - the thread pools that supply the background executor
     */
    public SessionEventServicesImpl(
            ClientSessions clientSessions,
            SessionEventNotifiers notifiers,
            SessionIndex sessionIndex,
            OneWayServiceLocator oneWayServiceLocator,
            CommonThreadPools threadPools) {
        theClientSessions = clientSessions;
        theNotifiers = notifiers;
        theSessionIndex = sessionIndex;
        theOneWayServiceLocator = oneWayServiceLocator;
        theExecutor = threadPools.getBackgroundThreadPool();

        // When a session closes, every listener it registered is removed.
        clientSessions.addCloseListener(client -> sessionClosed(client.getSessionId()));
    }

    @Override
    public final void registerListener(
            final InternalClient client,
            SessionEventListenerRegistrationRequest request,
            CommandService.ServiceCallback<ErrorReportList> callback) {

        LOG.debug("Registering session event listener for client {}", client);

        // create the context
        SessionEventListenerContext context;
        try {
            // A null filter gives a context with no query. A filter that cannot be parsed is
            // answered through respond with its error reports, not through fail, and nothing is
            // registered.
            context = createListenerContext(request);
        }
        catch (ParseQueryException ex) {
            LOG.debug("Failed to register listener for client {} - Invalid session query", client);
            callback.respond(new ErrorReportList(ex.getErrors()));
            return;
        }

        // create the dispatcher
        ConversationId cid = request.getConversationID();
        // The key is the registering session plus the request's conversation ID. The same
        // conversation ID used by two sessions gives two separate listeners.
        SessionEventListenerKey key = new SessionEventListenerKey(client.getSessionId(), cid);
        SessionEventDispatcher dispatcher =
                new SessionEventDispatcherImpl(
                        key,
                        SessionEventSender.DIRECT_SENDER_FACTORY.create(cid, client, theOneWayServiceLocator),
                        context);

        // put the dispatcher
        try {
            // If the key is already registered, the new dispatcher is discarded and the existing
            // one is left untouched. The caller gets HANDLER_CONFLICT.
            putDispatcher(dispatcher);
        }
        catch (HandlerConflictException ex) {
            String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
            callback.fail(ErrorReason.HANDLER_CONFLICT, message);
            return;
        }

        // successful registration of the dispatcher
        callback.respond(ErrorReportList.SUCCESS);
        // Success is answered before startDispatch, so the response is sent before any event for
        // this listener can be sent.
        LOG.info("SESSION_EVENT_LISTENER_REGISTERED", key);

        // start dispatching the events
        startDispatch(dispatcher);
    }

    /**
     * Adds the specified listener and carries out the necessary registration.
     * Will throw a {@link HandlerConflictException} if a listener for the specified session with the
     * specified correlation id has already been registered.
     *
     * @param dispatcher - the dispatcher to add
     * @throws HandlerConflictException - if the listener has already been registered
     */
    protected final synchronized void putDispatcher(
            SessionEventDispatcher dispatcher) throws HandlerConflictException {

        // put the dispatcher
        SessionEventListenerKey key = dispatcher.getListenerKey();
        // putIfAbsent keeps the first dispatcher for a key. Both maps are updated under this
        // object's lock, so a key is in the dispatcher map exactly when it is in its session's
        // set.
        SessionEventDispatcher currentDispatcher = theDispatchers.putIfAbsent(key, dispatcher);
        if (currentDispatcher != null) {
            throw new HandlerConflictException("A session event listener is already registered for " + key);
        }

        // add listener to sessions map
        theListenersBySession.computeIfAbsent(key.getSessionId(), s -> new HashSet<>()).add(key);

    }

    /**
     * Starts the dispatcher's initialisation and add the session properties notifiers to
     * notify the dispatcher of new session property events.
     *
     * @param dispatcher - the dispatcher to start
     */
    protected void startDispatch(final SessionEventDispatcher dispatcher) {

        // add the notifier to pick up events of new sessions, unless the dispatcher has already
        // been removed
        synchronized (this) {
            if (theDispatchers.get(dispatcher.getListenerKey()) != dispatcher) {
                return;
            }
            theNotifiers.addNotifier(dispatcher);
        }

        // start the background initialisation
        theExecutor.execute(new Runnable() {
            // The notifier is added before this task runs, so a session opened in between may
            // reach the dispatcher both as a live event and in the initial set.
            @Override
            public void run() {
                // The dispatcher is looked up again by key on the background thread. A listener
                // removed before the task runs is therefore skipped.
                initialiseDispatcher(dispatcher.getListenerKey());
            }
        });
    }

    /**
     * Carries out the initialisation of the specified session event dispatcher,
     * if it is still registered.
     * @param key - the listener key of the dispatcher to be initialised
     */
    private synchronized void initialiseDispatcher(SessionEventListenerKey key) {
        // Holding the lock means removal cannot interleave with initialisation. The initial
        // session set is computed and handed over while the lock is held.
        SessionEventDispatcher dispatcher = theDispatchers.get(key);
        if (dispatcher != null) {
            Query<SessionProperties> sessionQuery = dispatcher.getListenerContext().getSessionQuery();
            // With no filter, every current client session is used. With a filter, only the
            // sessions matching the query in the session index are used.
            dispatcher.initialise(sessionQuery == null
                    ? theClientSessions.getClients()
                    : theSessionIndex.evaluateClients(sessionQuery));
        }
    }

    @Override
    public final void deregisterListener(InternalSessionId sessionId, ConversationId cid) {
        // Deregistering an unknown or already removed key does nothing and logs nothing.
        doRemoveDispatcher(new SessionEventListenerKey(sessionId, cid));
    }

    /**
     * Removes the listeners registered by a session that has closed.
     *
     * @param sessionId of the session that has now closed.
     */
    private synchronized void sessionClosed(InternalSessionId sessionId) {
        final Set<SessionEventListenerKey> listeners = theListenersBySession.get(sessionId);

        if (listeners != null) {
            // This iterates over a copy because removeDispatcher removes keys from this same set.
            // Iterating the original would throw ConcurrentModificationException.
            new HashSet<>(listeners).forEach(this::doRemoveDispatcher);
        }
    }

    /**
     * Try to remove the dispatcher.
     *
     * @param key indicating the dispatcher to remove.
     */
    private void doRemoveDispatcher(SessionEventListenerKey key) {
        if (removeDispatcher(key)) {
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED", key);
        }
    }

    /**
     * Remove an active dispatcher.
     *
     * @param key identifying the dispatcher.
     *
     * @return true if the dispatcher was present otherwise false.
     */
    protected synchronized boolean removeDispatcher(SessionEventListenerKey key) {

        SessionEventDispatcher dispatcher = theDispatchers.remove(key);

        if (dispatcher != null) {
            InternalSessionId sessionId = key.getSessionId();

            // remove from the session map
            Set<SessionEventListenerKey> listeners =
                    theListenersBySession.get(sessionId);
            // The per-session set is dropped once it is empty, so a session with no listeners
            // leaves no entry.
            if (listeners != null) {
                listeners.remove(key);
                if (listeners.isEmpty()) {
                    theListenersBySession.remove(sessionId);
                }
            }

            // The dispatcher is detached from notifications before it is closed. Events raised
            // after this point are no longer routed to it, but a notification already in progress
            // may still reach it.
            theNotifiers.removeNotifier(dispatcher);

            dispatcher.close();

            return true;
        }
        return false;
    }

    /**
     * Creates the context for the specified listener registration request.
     * @param request - the listener registration request
     * @return the context for the request
     * @throws ParseQueryException when the filter cannot be parsed.
     */
    protected final SessionEventListenerContext createListenerContext(
            SessionEventListenerRegistrationRequest request) throws ParseQueryException {

        String sessionFilter = request.getSessionFilter();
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
     * @return the locator for creating one way services.
     */
    protected final OneWayServiceLocator getOneWayServiceLocator() {
        return theOneWayServiceLocator;
    }

    /**
     *
     * @return the executor used to service this service.
     */
    @Override
    public final ScheduledExecutorService getExecutor() {
        return theExecutor;
    }

    /**
     * @param key identifying the dispatcher to retrieve.
     * @return the dispatcher fulfilling the specified listener key.
     */
    final synchronized SessionEventDispatcher getDispatcher(SessionEventListenerKey key) {
        // Returns null when no dispatcher is registered for the key.
        return theDispatchers.get(key);
    }

    @Override
    public String toString() {
        return "SessionEventServices";
    }

}
