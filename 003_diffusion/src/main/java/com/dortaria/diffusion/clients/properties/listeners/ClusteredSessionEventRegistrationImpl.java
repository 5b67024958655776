/*
 * Tracks one peer server's registration of a local session-event listener and relays the session
 * property events that peer reports to a local sender, while remembering the latest event for each
 * session the peer has reported. Registration goes through the peer's current session: a
 * conversation is opened, a registration request is sent, and the conversation's response or
 * discard moves the state from PENDING or FAILED to ACTIVE or FAILED. When the peer fails, every
 * known session is reported DISCONNECTED and held as pending. After re-registration, a recovery
 * processor turns reappearing sessions into RECONNECTED updates, while timed tasks report sessions
 * that never return as closed. Mutable state is guarded by the instance monitor, and scheduled
 * tasks re-enter through synchronized methods.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import static com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason.CONNECTION_LOST;
import static com.dortaria.diffusion.command.services.definition.ServerServices.PEER_SESSION_EVENT_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.ServerServices.PEER_SESSION_EVENT_REGISTRATION;
import static com.dortaria.diffusion.types.ErrorReportList.SUCCESS;

import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent.Type;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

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
 * Represents a registration of the session events for a cluster peer.
 */
@ThreadSafe
final class ClusteredSessionEventRegistrationImpl implements ClusteredSessionEventRegistration {

    private static final I18nLogger LOG = I18nLogger.getLogger(
        ClusteredSessionEventRegistrationImpl.class);

    private static final long DEFAULT_SECONDS_UNTIL_TIDY_AFTER_RECOVERY = 180L;
    /**
     * Long.getLong reads the system property once, when the class loads; if it is unset or not a
     * parsable long, the 180 second default applies.
     */
    static final long SECONDS_UNTIL_TIDY_AFTER_RECOVERY = Long.getLong(
        "diffusion.session.event.listener.tidy.period",
        DEFAULT_SECONDS_UNTIL_TIDY_AFTER_RECOVERY);
    private static final long DEFAULT_SECONDS_UNTIL_CLOSE_AFTER_FAIL = 300L;
    /**
     * Read the same way as the tidy period, falling back to 300 seconds.
     */
    static final long SECONDS_UNTIL_CLOSE_AFTER_FAIL = Long.getLong(
        "diffusion.session.event.listener.close.period",
        DEFAULT_SECONDS_UNTIL_CLOSE_AFTER_FAIL);

    /**
     * With 5 retries 10 seconds apart, a registration that keeps failing before its request is
     * sent is tried 6 times, attempts 0 to 5, over about 50 seconds before the warning is logged.
     */
    static final long SECONDS_UNTIL_REGISTRATION_RETRY = 10L;
    static final int NUMBER_OF_REGISTRATION_RETRIES = 5;

    private final String theServerName;
    private final ClusteredSessionEventRouter theRouter;
    private final SessionEventListenerKey theLocalListenerKey;
    private final SessionEventListenerContext theListenerContext;
    private final SessionEventSender theSender;
    private final ReplicationSessionEventServices theSessionEventServices;

    /**
     * Latest event from the peer for each session it reports; replaced on OPEN and UPDATE, removed
     * on CLOSE, and moved into the pending map when the peer fails.
     */
    @GuardedBy("this")
    private final Map<InternalSessionId, SessionPropertiesEvent> theCurrentSessions =
        new HashMap<>(256);
    /**
     * Sessions reported DISCONNECTED after a failure, each keyed to that DISCONNECTED event, until
     * they reconnect, fail over, close, or are closed by a timer.
     */
    @GuardedBy("this")
    private final Map<InternalSessionId, SessionPropertiesEvent> thePendingDisconnectedSessions =
        new HashMap<>(64);

    /**
     * Set by register and cleared by tidy; tryToRegister does nothing while it is null.
     */
    @GuardedBy("this")
    private ControllableClusterPeerConnection theConnection = null;

    // Changed when a new registration has been set-up
    @GuardedBy("this")
    private InternalSessionId thePeerSessionId = null;
    @GuardedBy("this")
    private ConversationId theConversationId = null;
    /**
     * Obtained in doRegister alongside the registration service, and used only by deregister.
     */
    @GuardedBy("this")
    private ServiceReference<ConversationId, Void> theDeregistration = null;

    /**
     * Starts PENDING; tryToRegister acts only in PENDING or FAILED, setFailed only in ACTIVE or
     * PENDING.
     */
    @GuardedBy("this")
    private State theState = State.PENDING;
    /**
     * Chosen by setActive, so it stays null until the first successful registration.
     */
    @GuardedBy("this")
    private EventsProcessor theEventsProcessor = null;
    @GuardedBy("this")
    private ScheduledFuture<?> thePendingTidyFuture = null;
    @GuardedBy("this")
    private ScheduledFuture<?> theCloseAfterFailFuture = null;
    @GuardedBy("this")
    private ScheduledFuture<?> theRegisterFuture = null;

    /**
     * Constructor.
     *
     * @param serverName the name of the peer server
     * @param router the router to use for events
     * @param dispatcher the local {@link SessionEventDispatcher}
     * @param sessionEventServices the {@link ReplicationSessionEventServices}
     */
    ClusteredSessionEventRegistrationImpl(
        String serverName,
        ClusteredSessionEventRouter router,
        SessionEventDispatcher dispatcher,
        ReplicationSessionEventServices sessionEventServices) {

        theServerName = serverName;
        theRouter = router;
        theListenerContext = dispatcher.getListenerContext();
        // The dispatcher must also implement SessionEventSender, otherwise this cast throws
        // ClassCastException.
        theSender = (SessionEventSender)dispatcher;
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
    public synchronized void register(ControllableClusterPeerConnection connection) {
        LOG.debug("Registering {} with {}", theLocalListenerKey, connection);
        theConnection = connection;
        tryToRegister(0);
    }

    /**
     * Only a SessionEventRegistrationException thrown before the request is sent, when the peer
     * has no session or it is not connected, leads to a retry. Failures after sending arrive later
     * through the response handler's discard. Each scheduled retry rechecks state and connection
     * under the lock, so it stops once the registration is active, closed, or tidied.
     */
    private synchronized void tryToRegister(final int attempt) {
        if ((theState == State.PENDING || theState == State.FAILED) && theConnection != null) {
            try {
                doRegister();
            } catch (SessionEventRegistrationException ex) {
                if (attempt < NUMBER_OF_REGISTRATION_RETRIES) {
                    theRegisterFuture = theSessionEventServices.getExecutor().schedule(
                        () -> tryToRegister(attempt + 1),
                        SECONDS_UNTIL_REGISTRATION_RETRY, TimeUnit.SECONDS);
                } else {
                    final String message = "Unable to register after " + NUMBER_OF_REGISTRATION_RETRIES
                        + " attempts : " + ex.getMessage();
                    LOG.warn(
                        "SESSION_EVENT_LISTENER_PEER_CONNECTION_FAILED",
                        theLocalListenerKey, theConnection, message);
                }
            }
        }
    }

    /**
     * The caller holds the lock. Both services come from the peer session's locator; the
     * deregistration reference is kept for deregister.
     */
    @GuardedBy("caller")
    private void doRegister() throws SessionEventRegistrationException {
        final ClusterPeerSession session = getClusterPeerSession(theConnection);

        final ServiceWiring serviceWiring = session.getServiceWiring();
        final ServiceLocator serviceLocator = serviceWiring.getServiceLocator();
        final ServiceReference<SessionEventListenerRegistrationRequest,
            ErrorReportList> register = serviceLocator.obtainService(
            PEER_SESSION_EVENT_REGISTRATION);
        theDeregistration = serviceLocator.obtainService(
            PEER_SESSION_EVENT_DEREGISTRATION);

        final ConversationSet conversations = serviceWiring.getConversations();

        // This callback runs with the new conversation id: it records the peer session and
        // conversation before sending the request. Its RegistrationCallback turns the command's
        // reply into a response or discard on this conversation.
        conversations.newConversation(cid -> {
            setSessionDetails(session.getSessionId(), cid);
            register.sendCommand(
                new SessionEventListenerRegistrationRequest(
                    false,
                    theListenerContext.getSessionFilter(),
                    theListenerContext.getRequestedProperties(),
                    theListenerContext.getSessionStartTime(),
                    cid),
                new RegistrationCallback(cid, conversations));
        }, new ResponseHandler() {
            @Override
            public boolean onResponse(ConversationId cid, Object response) {
                // Only a response sent by RegistrationCallback after a SUCCESS reply reaches here.
                ClusteredSessionEventRegistrationImpl.this.setActive();
                return false; // Finished registration, unregister response handler
            }

            @Override
            public void onDiscard(ConversationId cid, Throwable reason) {
                // Any discard, whether from a failed command or an error report, goes through
                // setFailed, which ignores it unless the state is ACTIVE or PENDING.
                ClusteredSessionEventRegistrationImpl.this.setFailed(reason);
            }
        });
    }

    @Override
    public synchronized void onEvents(SessionPropertiesEventBatch events) {
        // Holding the lock keeps a failure or timer from changing the session maps while a batch
        // is processed; the processor may rewrite the batch before it is forwarded.
        theSender.sendEvents(theEventsProcessor.processEvents(events));
    }

    @Override
    public void onPeerDisconnected(Throwable cause) {
        // Called when the cluster peer connection has been lost
        if (cause != null) {
            setFailed(cause);
        } else {
            setFailed(new Exception("Server has left the cluster"));
        }
    }

    @Override
    public synchronized boolean onSessionFailedOver(InternalSessionId sessionId) {
        if (thePendingDisconnectedSessions.remove(sessionId) != null) {
            if (thePendingDisconnectedSessions.isEmpty()) {
                cancelPendingTidy(); // recovery has completed
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void deregister() {
        if (theState == State.ACTIVE) {
            // Captured before tidy clears the connection, because the completion runs later.
            final String member = theConnection.toString();
            theDeregistration.sendCommand(theConversationId).whenComplete(
                (r, ex) -> completeDeregistration(member, ex));
            theState = State.CLOSED;
            tidy();
        }
    }

    /**
     * Runs when the deregistration command completes, outside the lock; it uses only final fields
     * and its arguments. The info message is logged even after a failure.
     */
    private void completeDeregistration(String member, Throwable ex) {
        if (ex != null) {
            LOG.debug("Session event listener deregistration to {} failed", member, ex);
        }
        LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED_WITH_PEER",
            theLocalListenerKey, member);
    }

    /**
     * The key built from peer session id and conversation id is the same one tidy uses to
     * deregister from the services.
     */
    private synchronized void setSessionDetails(InternalSessionId sessionId, ConversationId cid) {
        thePeerSessionId = sessionId;
        theConversationId = cid;
        theSessionEventServices.localListenerRegisteredWithPeer(
            new SessionEventListenerKey(sessionId, cid), this);
    }

    private synchronized void setActive() {
        // Cancelling the close timer left by an earlier failure keeps pending sessions from being
        // closed and this registration from being removed from the router.
        cancelCloseAfterFail();

        theState = State.ACTIVE;
        LOG.info("SESSION_EVENT_LISTENER_REGISTERED_WITH_PEER",
            theLocalListenerKey, theConnection);
        // Pending sessions mean a failure came first, so recovery runs; any sessions still pending
        // when the tidy timer fires, 180 seconds by default, are reported closed.
        if (!thePendingDisconnectedSessions.isEmpty()) {
            theEventsProcessor = new RecoveryEventsProcessor();
            thePendingTidyFuture = theSessionEventServices.getExecutor().schedule(
                this::tidyPendingSessions,
                SECONDS_UNTIL_TIDY_AFTER_RECOVERY, TimeUnit.SECONDS);
        } else {
            theEventsProcessor = new StandardEventsProcessor();
        }
    }

    private synchronized void setFailed(Throwable cause) {
        // A registration already FAILED or CLOSED ignores further failures, so disconnect events
        // for the same sessions are not sent twice.
        if (theState == State.ACTIVE || theState == State.PENDING) {
            theState = State.FAILED;
            final String message = cause.getMessage();
            LOG.warn("SESSION_EVENT_LISTENER_PEER_CONNECTION_FAILED",
                theLocalListenerKey, theConnection, message);

            // Sessions still pending from an earlier failure are reported closed first. tidy
            // empties the pending set before it is refilled below. After a failure it
            // therefore holds exactly the sessions that were current.
            closePendingSessions();
            // Besides cancelling timers, tidy clears the connection, so no retry runs until
            // register supplies a new one.
            tidy();

            final int numberOfSessions = theCurrentSessions.size();
            // Example: with sessions A and B current, one batch of two DISCONNECTED updates is
            // sent, each with the last known properties as both old and new values, and A and B
            // become pending.
            if (numberOfSessions > 0) {
                // active sessions translate to disconnect events
                final List<SessionPropertiesEvent> events = new ArrayList<>(numberOfSessions);
                theCurrentSessions.forEach((sessionId, event) -> {
                    final Map<String, String> properties = event.getNewProperties();
                    final SessionPropertiesEvent newEvent = SessionPropertiesEvent.createUpdateEvent(
                        sessionId,
                        EventType.DISCONNECTED,
                        properties,
                        properties);
                    events.add(newEvent);
                    thePendingDisconnectedSessions.put(sessionId, newEvent);
                });
                theCurrentSessions.clear();
                theSender.sendEvents(
                    new SessionPropertiesEventBatch(events));
            }

            // If no registration succeeds before this fires, 300 seconds by default, the pending
            // sessions are closed and the registration leaves the router.
            theCloseAfterFailFuture = theSessionEventServices.getExecutor().schedule(
                this::closeAfterFail,
                SECONDS_UNTIL_CLOSE_AFTER_FAIL, TimeUnit.SECONDS);
        }
    }

    @GuardedBy("caller")
    private void tidy() {
        cancelRegister();
        cancelPendingTidy();
        cancelCloseAfterFail();

        if (theConversationId != null) {
            theSessionEventServices.localListenerDeregisteredFromPeer(
                new SessionEventListenerKey(thePeerSessionId, theConversationId));
            // Try to discard the conversation to get rid of response handlers.
            if (theConnection != null) {
                try {
                    getClusterPeerSession(theConnection).getServiceWiring()
                        .getConversations().discard(theConversationId, null);
                } catch (SessionEventRegistrationException ex) {
                    // This can happen if the peer has no session or its session
                    // is no longer connected.
                    LOG.debug(
                        "Failed to discard the conversation " + theConversationId,
                        ex);
                }
            }
            theConversationId = null;
            thePeerSessionId = null;
        }
        theConnection = null;
        theDeregistration = null;

        // Sessions still pending are dropped without close events. Only tidyPendingSessions,
        // closeAfterFail and setFailed report them closed.
        thePendingDisconnectedSessions.clear();
    }

    private synchronized void tidyPendingSessions() {
        // Recovery timer task: sessions that have not reconnected or failed over by now are
        // reported closed, while the registration stays active. The recovery processor remains
        // until the next batch, which finds the pending set empty and switches to the standard
        // processor.
        thePendingTidyFuture = null;
        closePendingSessions();
    }

    private synchronized void closeAfterFail() {
        // Acts only while still FAILED, so a registration that became active or was closed in the
        // meantime is left alone.
        theCloseAfterFailFuture = null;
        if (theState == State.FAILED) {
            closePendingSessions();

            // Once this registration has been closed because of failure, then it must
            // be removed from the router.
            theRouter.removeRegistration(theServerName);
        }
    }

    @GuardedBy("caller")
    private void closePendingSessions() {
        final int numberPending = thePendingDisconnectedSessions.size();
        if (numberPending > 0) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "SESSION_EVENT_LISTENER_CLOSING_SESSIONS", theServerName,
                    thePendingDisconnectedSessions.keySet());
            }
            final List<SessionPropertiesEvent> events = new ArrayList<>(numberPending);
            thePendingDisconnectedSessions.forEach(
                (sessionId, event) -> events.add(
                    SessionPropertiesEvent.createCloseEvent(
                        sessionId, CONNECTION_LOST, event.getNewProperties())));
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
     * Called from RecoveryEventsProcessor while the lock is already held; Java monitors are
     * reentrant.
     */
    private synchronized void setEventsProcessor(EventsProcessor eventsProcessor) {
        theEventsProcessor = eventsProcessor;
    }

    /**
     * Throws when the peer has no session or it is disconnected; doRegister lets this drive a
     * retry, while tidy only logs it.
     */
    private static ClusterPeerSession getClusterPeerSession(ControllableClusterPeerConnection connection)
        throws SessionEventRegistrationException {

        final ClusterPeerSession session = connection.getCurrentSession();
        if (session == null) {
            throw new SessionEventRegistrationException(
                connection, "No session.");
        }
        if (!session.isConnected()) {
            throw new SessionEventRegistrationException(
                connection, "Session not connected.");
        }
        return session;
    }

    /**
     * Sizes of the current and pending maps.
     */
    int getNumberOfSessions() {
        return theCurrentSessions.size();
    }

    int getNumberOfPendingSessions() {
        return thePendingDisconnectedSessions.size();
    }

    @ThreadSafe
    private static class RegistrationCallback implements ReferenceCallback<ErrorReportList> {

        private final ConversationId theCid;
        private final ConversationSet theConversations;

        RegistrationCallback(
            ConversationId cid,
            ConversationSet conversations) {

            theCid = cid;
            theConversations = conversations;
        }

        @Override
        public final void onResponse(ErrorReportList registered) {
            if (SUCCESS.equals(registered)) {
                theConversations.respondIfPresent(theCid, State.ACTIVE);
            } else {
                final ErrorReportsException ex =
                    new ErrorReportsException("Invalid Session Filter", registered.getErrors());
                theConversations.discard(theCid, ex);
            }
        }

        @Override
        public final void onFailure(Throwable reason) {
            theConversations.discard(theCid, reason);
        }
    }

    @NotThreadSafe
    private class StandardEventsProcessor implements EventsProcessor {

        @Override
        @GuardedBy("caller")
        public SessionPropertiesEventBatch processEvents(SessionPropertiesEventBatch events) {
            for (SessionPropertiesEvent event : events.getEvents()) {
                final InternalSessionId sessionId = event.sessionId();
                switch (event.getType()) {
                    case OPEN:
                        theCurrentSessions.put(sessionId, event);
                        break;
                    case UPDATE:
                        theCurrentSessions.put(sessionId, event);
                        if (event.getUpdateType() == EventType.FAILED_OVER) {
                            theRouter.onSessionFailedOver(theServerName, sessionId);
                        }
                        break;
                    case CLOSE:
                        theCurrentSessions.remove(sessionId);
                        break;
                    default:
                        break;
                }
            }
            // clear the context of the events
            return events.withNewContext(null);
        }
    }

    @NotThreadSafe
    private class RecoveryEventsProcessor implements EventsProcessor {

        @Override
        @GuardedBy("caller")
        public SessionPropertiesEventBatch processEvents(SessionPropertiesEventBatch events) {
            final List<SessionPropertiesEvent> eventList = events.getEvents();
            final int numberOfEvents = eventList.size();
            final List<SessionPropertiesEvent> newEvents =
                new ArrayList<>(numberOfEvents);
            for (SessionPropertiesEvent event : events.getEvents()) {
                final InternalSessionId sessionId = event.sessionId();
                switch (event.getType()) {
                    case OPEN:
                        final SessionPropertiesEvent reconnectedEvent1 = reconnectedEvent(event);
                        if (reconnectedEvent1 != null) {
                            newEvents.add(reconnectedEvent1);
                            // For a reconnected session the stored event is the RECONNECTED
                            // update, not the original OPEN.
                            theCurrentSessions.put(sessionId, reconnectedEvent1);
                        } else {
                            newEvents.add(event);
                            theCurrentSessions.put(sessionId, event);
                        }
                        break;
                    case UPDATE:
                        final SessionPropertiesEvent reconnectedEvent2 = reconnectedEvent(event);
                        if (reconnectedEvent2 != null) {
                            newEvents.add(reconnectedEvent2);
                        } else if (event.getUpdateType() == EventType.FAILED_OVER) {
                            theRouter.onSessionFailedOver(theServerName, sessionId);
                        }
                        // The update itself is always forwarded, after any RECONNECTED event for
                        // the same session.
                        newEvents.add(event);
                        theCurrentSessions.put(sessionId, event);
                        break;
                    case CLOSE:
                        theCurrentSessions.remove(sessionId);
                        // A close from the peer ends waiting for that session; the peer's own
                        // close event is forwarded in place of a later CONNECTION_LOST close.
                        thePendingDisconnectedSessions.remove(sessionId);
                        newEvents.add(event);
                        break;
                    default:
                        // ignored event
                        break;
                }
            }
            if (thePendingDisconnectedSessions.isEmpty()) {
                // Recovery has completed
                setEventsProcessor(new StandardEventsProcessor());
                cancelPendingTidy();
            }
            return new SessionPropertiesEventBatch(newEvents);
        }

        /**
         * Removes the session from the pending map and returns null if it was not pending. An OPEN
         * supplies its own properties, while an UPDATE reuses the properties held since the
         * failure, so the RECONNECTED event shows the earlier state and the following update shows
         * the change; old and new values are the same.
         */
        private SessionPropertiesEvent reconnectedEvent(SessionPropertiesEvent newEvent) {
            final InternalSessionId sessionId = newEvent.sessionId();
            final SessionPropertiesEvent pendingEvent =
                thePendingDisconnectedSessions.remove(sessionId);
            if (pendingEvent != null) {
                final Map<String, String> properties = newEvent.getType() == Type.OPEN
                    ? newEvent.getNewProperties()
                    : pendingEvent.getNewProperties();
                return SessionPropertiesEvent.createUpdateEvent(
                    sessionId,
                    EventType.RECONNECTED,
                    properties,
                    properties);
            }
            return null;
        }
    }

    @FunctionalInterface
    private interface EventsProcessor {
        SessionPropertiesEventBatch processEvents(SessionPropertiesEventBatch events);
    }

}
