/*
 * Tracks one local session event listener's registration with a single remote cluster peer. It
 * forwards the peer's session property event batches to a local sender, and it makes up
 * DISCONNECTED, RECONNECTED and CLOSE events when the peer connection fails and recovers. register
 * stores a connection and attempts registration, retrying on the services' scheduled executor. The
 * registration conversation then calls setActive on success or setFailed on discard. All mutable
 * state is guarded by the instance monitor: both session maps, the connection and conversation,
 * the state, the events processor and three scheduled futures. deregister sets CLOSED and tidies,
 * cancelling any pending timer.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link ClusteredSessionEventRegistration} implementation.
 *
 */
@ThreadSafe
final class ClusteredSessionEventRegistrationImpl
    implements ClusteredSessionEventRegistration {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(ClusteredSessionEventRegistrationImpl.class);

    /**
     * The number of seconds to wait until tidying after a recovery.
     */
    private static final long DEFAULT_SECONDS_UNTIL_TIDY_AFTER_RECOVERY = 180L;

    /**
     * The actual number of seconds to wait until tidying after a recovery.
     */
    static final long SECONDS_UNTIL_TIDY_AFTER_RECOVERY =
        ConfigurationUtils.getLongSystemProperty(
            "diffusion.session.event.listener.tidy.period",
            DEFAULT_SECONDS_UNTIL_TIDY_AFTER_RECOVERY);

    /**
     * The default number of seconds to wait until closing remaining sessions
     * after a fail.
     */
    private static final long DEFAULT_SECONDS_UNTIL_CLOSE_AFTER_FAIL = 300L;

    /**
     * The actual number of seconds to wait until closing remaining sessions
     * after a fail.
     */
    static final long SECONDS_UNTIL_CLOSE_AFTER_FAIL =
        ConfigurationUtils.getLongSystemProperty(
            "diffusion.session.event.listener.close.period",
            DEFAULT_SECONDS_UNTIL_CLOSE_AFTER_FAIL);

    /**
     * The number of seconds to wait until retrying registration with a peer.
     */
    static final long SECONDS_UNTIL_REGISTRATION_RETRY = 10L;

    /**
     * The number of registration retries to make before giving up.
     */
    static final int NUMBER_OF_REGISTRATION_RETRIES = 5;

    /**
     * Name of the remote peer; it is also the key passed to the router when a session fails over
     * or when this registration is removed after a failure that is never recovered.
     */
    private final String theServerName;
    private final ClusteredSessionEventRouter theRouter;
    /**
     * Identifies the local listener; here it appears only in log messages.
     */
    private final SessionEventListenerKey theLocalListenerKey;
    /**
     * Supplies the session filter, requested properties and session start time that go into each
     * registration request.
     */
    private final SessionEventListenerContext theListenerContext;
    /**
     * The same object as the dispatcher, cast at construction; it receives every batch that is
     * forwarded or made up here.
     */
    private final SessionEventSender theSender;
    private final ReplicationSessionEventServices theSessionEventServices;
    /**
     * Latest OPEN, UPDATE or RECONNECTED event per session while the peer is active. Its new
     * properties seed the DISCONNECTED and CLOSE events sent after a failure.
     */
    @GuardedBy("this")
    private final Map<InternalSessionId, SessionPropertiesEvent> theCurrentSessions =
        new HashMap<>(256);
    /**
     * Sessions given a DISCONNECTED event after a failure that have not yet reappeared, closed or
     * failed over. The values are those DISCONNECTED events.
     */
    @GuardedBy("this")
    private final Map<InternalSessionId, SessionPropertiesEvent> thePendingDisconnectedSessions =
        new HashMap<>(64);
    /**
     * Set by register and cleared by tidy, so after a failure a fresh register call is needed
     * before retries can run again.
     */
    @GuardedBy("this")
    private ControllableClusterPeerConnection theConnection = null;
    /**
     * Set together with theConversationId in setSessionDetails; the pair forms the key registered
     * with the services.
     */
    @GuardedBy("this")
    private InternalSessionId thePeerSessionId = null;
    /**
     * Also the payload of the deregistration command sent to the peer.
     */
    @GuardedBy("this")
    private ConversationId theConversationId = null;
    @GuardedBy("this")
    private ServiceReference<ConversationId, Void> theDeregistration = null;
    /**
     * PENDING becomes ACTIVE on successful registration. PENDING or ACTIVE becomes FAILED on
     * failure. FAILED becomes ACTIVE again on recovery, and any state becomes CLOSED on
     * deregistration.
     */
    @GuardedBy("this")
    private State theState = State.PENDING;
    /**
     * Chosen on each activation; it stays null until the first successful registration.
     */
    @GuardedBy("this")
    private EventsProcessor theEventsProcessor = null;
    /**
     * Closes pending sessions that have not reappeared within the recovery period.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> thePendingTidyFuture = null;
    /**
     * Closes pending sessions and removes this registration from the router if the peer has not
     * recovered in time.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theCloseAfterFailFuture = null;
    /**
     * Next registration retry, cancelled by tidy so that no attempt runs after failure handling or
     * deregistration.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> theRegisterFuture = null;

    /**
     * Creates a new {@code ClusteredSessionEventRegistration} instance.
     *
     * @param serverName the name of the remote server.
     * @param router the router to tell about a server being closed.
     * @param dispatcher the session event dispatcher to forward events to.
     * @param sessionEventServices the services to use for registration.
     */
    ClusteredSessionEventRegistrationImpl(
        String serverName,
        ClusteredSessionEventRouter router,
        SessionEventDispatcher dispatcher,
        ReplicationSessionEventServices sessionEventServices
    ) {
        theServerName = serverName;
        theRouter = router;
        theListenerContext = dispatcher.getListenerContext();
        // The dispatcher must also implement SessionEventSender, or construction fails with a
        // ClassCastException.
        theSender = (SessionEventSender) dispatcher;
        theLocalListenerKey = dispatcher.getListenerKey();
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public synchronized State getState() {
        return theState;
    }

    @Override
    public synchronized void register(
        ControllableClusterPeerConnection connection
    ) {
        LOG.debug("Registering {} with {}", theLocalListenerKey, connection);
        theConnection = connection;
        // Attempt 0 runs immediately on the caller's thread, under the lock.
        tryToRegister(0);
    }

    /**
     * Acts only from PENDING or FAILED with a connection held, and the scheduled retry re-enters
     * through this synchronized method, so state is checked again. Only synchronous failures from
     * doRegister land here, such as no peer session or a disconnected one. A rejected or failed
     * command arrives later through the conversation's discard instead. Attempts run with numbers
     * 0 to 5, ten seconds apart. When attempt 5 fails, 5 < 5 is false, so the warning is logged
     * and no further retry is scheduled.
     */
    private synchronized void tryToRegister(int attempt) {
        if ((theState == State.PENDING || theState == State.FAILED) &&
            theConnection != null) {
            try {
                doRegister();
            }
            catch (SessionEventRegistrationException ex) {
                if (attempt < NUMBER_OF_REGISTRATION_RETRIES) {
                    theRegisterFuture =
                        theSessionEventServices
                            .getExecutor()
                            .schedule(
                                () -> tryToRegister(attempt + 1),
                                SECONDS_UNTIL_REGISTRATION_RETRY,
                                TimeUnit.SECONDS);
                }
                else {
                    final String message =
                        "Unable to register after " + NUMBER_OF_REGISTRATION_RETRIES +
                        " attempts : " + ex.getMessage();
                    LOG.warn(
                        "SESSION_EVENT_LISTENER_PEER_CONNECTION_FAILED",
                        theLocalListenerKey,
                        theConnection,
                        message);
                }
            }
        }
    }

    /**
     * Throws before any state changes if the peer session is missing or disconnected. Otherwise it
     * obtains both service references and opens a conversation. Inside it, the registration
     * command's outcome is mapped onto that conversation: an exception or an error list discards
     * it, which calls setFailed, and SUCCESS responds with ACTIVE, which calls setActive.
     */
    @GuardedBy("caller")
    private void doRegister() throws SessionEventRegistrationException {
        final ClusterPeerSession session = getClusterPeerSession(theConnection);
        final ServiceWiring serviceWiring = session.getServiceWiring();
        final ServiceLocator serviceLocator = serviceWiring.getServiceLocator();
        ServiceReference<SessionEventListenerRegistrationRequest, ErrorReportList> register =
            serviceLocator.obtainService(ServerServices.PEER_SESSION_EVENT_REGISTRATION);
        theDeregistration =
            serviceLocator.obtainService(ServerServices.PEER_SESSION_EVENT_DEREGISTRATION);
        final ConversationSet conversations = serviceWiring.getConversations();
        conversations.newConversation(
            cid -> {
                // Registers this object with the services under the peer session and conversation
                // before the request is sent. This way, events that the peer sends for the
                // conversation can be routed to onEvents as soon as it accepts.
                setSessionDetails(session.getSessionId(), cid);
                register.sendCommand(
                    new SessionEventListenerRegistrationRequest(
                        false,
                        theListenerContext.getSessionFilter(),
                        theListenerContext.getRequestedProperties(),
                        theListenerContext.getSessionStartTime(),
                        cid))
                    .whenComplete(
                        (registered, e) -> {
                            if (e != null) {
                                conversations.discard(cid, e);
                            }
                            else if (ErrorReportList.SUCCESS.equals(registered)) {
                                conversations.respondIfPresent(cid, State.ACTIVE);
                            }
                            else {
                                conversations.discard(
                                    cid,
                                    new ErrorReportsException(
                                        "Invalid Session Filter",
                                        registered.getErrors()));
                            }
                        });
            },
            new ResponseHandler() {
                @Override
                public boolean onResponse(ConversationId cid, Object response) {
                    setActive();
                    return false;
                }

                @Override
                public void onDiscard(ConversationId cid, Throwable reason) {
                    setFailed(reason);
                }
            });
    }

    @Override
    public synchronized void onEvents(
        SessionPropertiesEventBatch events
    ) {
        // Processing and forwarding happen under the lock, so the session maps and any processor
        // switch made by the recovery processor stay consistent with the batch sent.
        theSender.sendEvents(theEventsProcessor.processEvents(events));
    }

    @Override
    public void onPeerDisconnected(Throwable cause) {
        // A null cause is replaced so that setFailed always has a message to log.
        if (cause != null) {
            setFailed(cause);
        }
        else {
            setFailed(new Exception("Server has left the cluster"));
        }
    }

    @Override
    public synchronized boolean onSessionFailedOver(
        InternalSessionId sessionId
    ) {
        if (thePendingDisconnectedSessions.remove(sessionId) != null) {
            if (thePendingDisconnectedSessions.isEmpty()) {
                cancelPendingTidy();
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void deregister() {
        // Only deregister from the peer if this registration is active
        if (theState == State.ACTIVE) {
            // Captured now because tidy nulls theConnection before the command completes.
            final String member = theConnection.toString();
            theDeregistration
                .sendCommand(theConversationId)
                .whenComplete((r, ex) -> completeDeregistration(member, ex));
        }
        // Set before tidy, which drops pending disconnected sessions without sending close
        // events. In any state tidy stops a scheduled retry or close timer, so nothing runs after
        // deregistration.
        theState = State.CLOSED;
        tidy();
    }

    /**
     * Runs on the command's completion thread without the lock and reads only immutable fields. A
     * failure is logged at debug level, and the deregistered message is logged in either case.
     */
    private void completeDeregistration(String member, Throwable ex) {
        if (ex != null) {
            LOG.debug(
                "Session event listener deregistration to {} failed",
                member,
                ex);
        }
        LOG.info(
            "SESSION_EVENT_LISTENER_DEREGISTERED_WITH_PEER",
            theLocalListenerKey,
            member);
    }

    /**
     * Synchronized because it is called from the conversation initializer rather than under
     * register's lock.
     */
    private synchronized void setSessionDetails(
        InternalSessionId sessionId,
        ConversationId cid
    ) {
        thePeerSessionId = sessionId;
        theConversationId = cid;
        theSessionEventServices
            .localListenerRegisteredWithPeer(
                new SessionEventListenerKey(sessionId, cid), this);
    }

    private synchronized void setActive() {
        // Cancelling first stops a close timer from an earlier failure from closing sessions on a
        // peer that has just recovered.
        cancelCloseAfterFail();
        theState = State.ACTIVE;
        LOG.info("SESSION_EVENT_LISTENER_REGISTERED_WITH_PEER", theLocalListenerKey, theConnection);
        // With sessions still pending from a failure, the recovery processor matches them against
        // incoming events. Whatever has not reappeared after 180 seconds by default is then closed
        // by tidyPendingSessions.
        if (!thePendingDisconnectedSessions.isEmpty()) {
            theEventsProcessor = new RecoveryEventsProcessor();
            thePendingTidyFuture =
                theSessionEventServices
                    .getExecutor()
                    .schedule(
                        this::tidyPendingSessions,
                        SECONDS_UNTIL_TIDY_AFTER_RECOVERY,
                        TimeUnit.SECONDS);
        }
        else {
            theEventsProcessor = new StandardEventsProcessor();
        }
    }

    /**
     * Acts only from ACTIVE or PENDING, so a failure while already FAILED, such as a failed retry,
     * changes nothing and does not restart the close timer. Sessions still pending from an earlier
     * failure are closed first. tidy must run before the current sessions are moved, because it
     * clears the pending map. Each open session then gets a
     * DISCONNECTED update with equal old and new properties. The peer is given 300 seconds by
     * default to recover.
     */
    private synchronized void setFailed(Throwable cause) {
        if (theState == State.ACTIVE || theState == State.PENDING) {
            theState = State.FAILED;
            final String message = cause.getMessage();

            LOG.warn(
                "SESSION_EVENT_LISTENER_PEER_CONNECTION_FAILED",
                theLocalListenerKey,
                theConnection,
                message);
            // Sessions still pending from an earlier failure get CLOSE events here before tidy
            // clears the map.
            closePendingSessions();
            tidy();
            // Example: current sessions A and B produce one batch of two DISCONNECTED updates.
            // Both sessions move into the pending map, and the current map is emptied.
            int numberOfSessions = theCurrentSessions.size();
            if (numberOfSessions > 0) {
                List<SessionPropertiesEvent> events =
                    new ArrayList<>(numberOfSessions);
                theCurrentSessions
                    .forEach(
                        (sessionId, openEvent) -> {
                            Map<String, String> properties =
                                openEvent.getNewProperties();
                            SessionPropertiesEvent event =
                                SessionPropertiesEvent.createUpdateEvent(
                                    sessionId,
                                    SessionPropertiesStream.EventType.DISCONNECTED,
                                    properties,
                                    properties);
                            events.add(event);
                            thePendingDisconnectedSessions
                                .put(sessionId, event);
                        });
                theCurrentSessions.clear();
                theSender
                    .sendEvents(new SessionPropertiesEventBatch(events));
            }
            // Scheduled even when no sessions were open, so an unrecovered peer is still removed
            // from the router.
            theCloseAfterFailFuture =
                theSessionEventServices
                    .getExecutor()
                    .schedule(
                        this::closeAfterFail,
                        SECONDS_UNTIL_CLOSE_AFTER_FAIL,
                        TimeUnit.SECONDS);
        }
    }

    /**
     * Tidies up after registration is no longer required.
     *
     * Where a connection is still held the conversation is also discarded
     * with the peer session.
     */
    @GuardedBy("caller")
    private void tidy() {
        cancelRegister();
        cancelPendingTidy();
        cancelCloseAfterFail();
        // Non-null only once setSessionDetails has run; the same key is rebuilt to remove this
        // registration from the services.
        if (theConversationId != null) {
            theSessionEventServices
                .localListenerDeregisteredFromPeer(
                    new SessionEventListenerKey(
                        thePeerSessionId,
                        theConversationId));
            if (theConnection != null) {
                try {
                    getClusterPeerSession(theConnection)
                        .getServiceWiring()
                        .getConversations()
                        .discard(theConversationId, null);
                }
                catch (SessionEventRegistrationException ex) {
                    LOG.debug(
                        "Failed to discard the conversation " +
                        theConversationId,
                        ex);
                }
            }
            theConversationId = null;
            thePeerSessionId = null;
        }
        // Cleared whether or not a conversation existed, so tryToRegister does nothing until
        // register supplies a connection again.
        theConnection = null;
        theDeregistration = null;
        // Pending sessions are dropped without close events; setFailed closes them before this call
        // and refills the map after it.
        thePendingDisconnectedSessions.clear();
    }

    private synchronized void tidyPendingSessions() {
        // Cleared first, so that a later cancelPendingTidy does not cancel this timer while it
        // runs.
        thePendingTidyFuture = null;
        closePendingSessions();
    }

    private synchronized void closeAfterFail() {
        // Cleared first, so that cancelCloseAfterFail does not cancel this timer while it runs.
        theCloseAfterFailFuture = null;
        // Check that we don't have a recovered connection now
        if (theState == State.FAILED) {
            closePendingSessions();
            // Removal happens only while still FAILED; a recovered registration stays with the
            // router.
            theRouter.removeRegistration(theServerName);
        }
    }

    @GuardedBy("caller")
    private void closePendingSessions() {
        int numberPending = thePendingDisconnectedSessions.size();
        if (numberPending > 0) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "SESSION_EVENT_LISTENER_CLOSING_SESSIONS",
                    theServerName,
                    thePendingDisconnectedSessions.keySet());
            }
            List<SessionPropertiesEvent> events =
                new ArrayList<>(numberPending);
            thePendingDisconnectedSessions
                .forEach(
                    (sessionId, openEvent) -> events.add(
                        SessionPropertiesEvent.createCloseEvent(
                            sessionId,
                            CloseReason.CONNECTION_LOST,
                            openEvent.getNewProperties())));
            theSender.sendEvents(new SessionPropertiesEventBatch(events));
            thePendingDisconnectedSessions.clear();
        }
    }

    @GuardedBy("caller")
    private void cancelPendingTidy() {
        if (thePendingTidyFuture != null) {
            thePendingTidyFuture.cancel(true);
            thePendingTidyFuture = null;
        }
    }

    @GuardedBy("caller")
    private void cancelCloseAfterFail() {
        if (theCloseAfterFailFuture != null) {
            theCloseAfterFailFuture.cancel(true);
            theCloseAfterFailFuture = null;
        }
    }

    @GuardedBy("caller")
    private void cancelRegister() {
        if (theRegisterFuture != null) {
            theRegisterFuture.cancel(true);
            theRegisterFuture = null;
        }
    }

    /**
     * Lets the recovery processor replace itself with the standard one once nothing is pending.
     */
    private synchronized void setEventsProcessor(
        EventsProcessor eventsProcessor
    ) {
        theEventsProcessor = eventsProcessor;
    }

    /**
     * Throws the checked registration exception when the connection has no current session or the
     * session is not connected. doRegister lets it reach tryToRegister's retry, and tidy logs it.
     */
    private static ClusterPeerSession getClusterPeerSession(
        ControllableClusterPeerConnection connection
    ) throws SessionEventRegistrationException {
        final ClusterPeerSession session = connection.getCurrentSession();
        if (session == null) {
            throw new SessionEventRegistrationException(
                connection,
                "No session.");
        }
        if (!session.isConnected()) {
            throw new SessionEventRegistrationException(
                connection,
                "Session not connected.");
        }
        return session;
    }

    int getNumberOfSessions() {
        return theCurrentSessions.size();
    }

    int getNumberOfPendingSessions() {
        return thePendingDisconnectedSessions.size();
    }

    /**
     * Processes an event batch received from the peer.
     */
    @FunctionalInterface
    private interface EventsProcessor {

        /**
         * Returns the batch to forward to the sender, updating the session maps as a side effect.
         */
        SessionPropertiesEventBatch processEvents(
            SessionPropertiesEventBatch events);
    }

    /**
     * A standard events processor for an active connection in normal mode.
     */
    @NotThreadSafe
    private final class StandardEventsProcessor implements EventsProcessor {

        @Override
        @GuardedBy("caller")
        public SessionPropertiesEventBatch processEvents(
            SessionPropertiesEventBatch events
        ) {
            for (SessionPropertiesEvent event : events.getEvents()) {
                final InternalSessionId sessionId = event.sessionId();
                switch (event.getType()) {
                    case OPEN:
                        theCurrentSessions.put(sessionId, event);
                        break;
                    case UPDATE:
                        theCurrentSessions.put(sessionId, event);
                        if (event.getUpdateType() ==
                            SessionPropertiesStream.EventType.FAILED_OVER) {
                            theRouter
                                .onSessionFailedOver(theServerName, sessionId);
                        }
                        break;
                    case CLOSE:
                        theCurrentSessions.remove(sessionId);
                        break;
                    default:
                        break;
                }
            }
            return events.withNewContext(null);
        }
    }

    /**
     * An events processor for an active connection in recovery mode.
     * <p>
     * In recovery mode an open or update event for a session with a pending
     * disconnect event produces a reconnected event in place of the
     * disconnect event.
     * <p>
     * All other events are passed unfiltered.
     */
    @NotThreadSafe
    private final class RecoveryEventsProcessor implements EventsProcessor {

        @Override
        @GuardedBy("caller")
        public SessionPropertiesEventBatch processEvents(
            SessionPropertiesEventBatch events
        ) {
            List<SessionPropertiesEvent> eventList = events.getEvents();
            int numberOfEvents = eventList.size();
            List<SessionPropertiesEvent> newEvents =
                new ArrayList<>(numberOfEvents);
            for (SessionPropertiesEvent event : events.getEvents()) {
                final InternalSessionId sessionId = event.sessionId();
                SessionPropertiesEvent reconnectedEvent;
                switch (event.getType()) {
                    case OPEN:
                        reconnectedEvent =
                            reconnectedEvent(event);
                        if (reconnectedEvent != null) {
                            newEvents.add(reconnectedEvent);
                            theCurrentSessions
                                .put(sessionId, reconnectedEvent);
                        }
                        else {
                            newEvents.add(event);
                            theCurrentSessions.put(sessionId, event);
                        }
                        break;
                    case UPDATE:
                        reconnectedEvent =
                            reconnectedEvent(event);
                        if (reconnectedEvent != null) {
                            newEvents.add(reconnectedEvent);
                        }
                        else if (
                            event.getUpdateType() ==
                            SessionPropertiesStream.EventType.FAILED_OVER) {
                            theRouter
                                .onSessionFailedOver(theServerName, sessionId);
                        }
                        newEvents.add(event);
                        theCurrentSessions.put(sessionId, event);
                        break;
                    case CLOSE:
                        theCurrentSessions.remove(sessionId);
                        thePendingDisconnectedSessions.remove(sessionId);
                        newEvents.add(event);
                        break;
                    default:
                        break;
                }
            }

            // Checked after every batch, including one that matched nothing, so an earlier
            // onSessionFailedOver removal can also end recovery here.
            if (thePendingDisconnectedSessions.isEmpty()) {
                // No more pending sessions, back to normal processing.
                setEventsProcessor(new StandardEventsProcessor());
                cancelPendingTidy();
            }

            return new SessionPropertiesEventBatch(newEvents);
        }

        /**
         * Returns a reconnected event if the session had a pending disconnect
         * event, removing it, otherwise null.
         */
        private SessionPropertiesEvent reconnectedEvent(
            SessionPropertiesEvent newEvent
        ) {
            final InternalSessionId sessionId = newEvent.sessionId();
            SessionPropertiesEvent pendingEvent =
                thePendingDisconnectedSessions.remove(sessionId);
            if (pendingEvent != null) {
                final Map<String, String> properties;
                if (newEvent.getType() == SessionPropertiesEvent.Type.OPEN) {
                    properties = newEvent.getNewProperties();
                }
                else {
                    properties = pendingEvent.getNewProperties();
                }
                return SessionPropertiesEvent.createUpdateEvent(
                    sessionId,
                    SessionPropertiesStream.EventType.RECONNECTED,
                    properties,
                    properties);
            }
            return null;
        }
    }
}
