package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionEventDispatcher}.
 * <P>
 * Until the dispatcher is initialised, session events are held in a backlog
 * queue. These events are sent once the dispatcher is initialised. The queue's
 * length is limited, and any further events block until initialisation has
 * taken place.
 *
 */
@ThreadSafe
final class SessionEventDispatcherImpl implements SessionEventDispatcher, SessionEventSender {

    /**
     * Defaults to 1023 and can be set by the system property. Once the backlog holds this many
     * events, dispatchEvent blocks until initialisation.
     */
    private static final int MAX_BACKLOG_LENGTH =
            Integer.getInteger("diffusion.sessionpropertiesdispatcher.backloglength", 1023);

    private static final Logger LOG =
            I18nLogger.getLogger(SessionEventDispatcherImpl.class);

    /**
     * Built by constant name. Every ClientControl.CloseReason except SERVER_CLOSING needs a
     * ClientCloseReason of the same name, or valueOf throws and the class fails to load. Reasons
     * with no entry translate to null.
     */
    private static final EnumMap<ClientCloseReason, ClientControl.CloseReason> CLOSE_REASON_MAP =
            new EnumMap<>(ClientCloseReason.class);

    static {
        Arrays.stream(ClientControl.CloseReason.values()).filter(
            r -> r != ClientControl.CloseReason.SERVER_CLOSING).forEach(
                r -> {
                    ClientControl.CloseReason reason = CLOSE_REASON_MAP.put(
                        ClientCloseReason.valueOf(r.name()), r);
                });
        // A takeover is reported through the API as CLOSED_BY_CLIENT.
        CLOSE_REASON_MAP.put(ClientCloseReason.SESSION_TAKEN_OVER, ClientControl.CloseReason.CLOSED_BY_CLIENT);
    }

    private final SessionEventListenerKey listenerKey;

    private final SessionEventListenerContext listenerContext;

    /**
     * Queue for backlogging session events until the dispatcher is
     * initialised.
     */
    @GuardedBy("backlogLock")
    private volatile Queue<SessionPropertiesEvent> initialisationBacklog =
            new ArrayDeque<>(MAX_BACKLOG_LENGTH);

    private final ReentrantLock backlogLock = new ReentrantLock();
    private final Condition initialised = backlogLock.newCondition();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Sending is synchronized, so batches reach the sender one at a time.
     */
    @GuardedBy("this")
    private final SessionEventSender sender;

    /**
     * Constructor.
     *
     * @param listenerKey The {@link SessionEventListenerKey}.
     * @param sender The {@link SessionEventSender}.
     * @param listenerContext The context of the related listener.
     */
    SessionEventDispatcherImpl(
        SessionEventListenerKey listenerKey,
        SessionEventSender sender,
        SessionEventListenerContext listenerContext) {

        this.listenerKey = listenerKey;
        this.sender = sender;
        this.listenerContext = listenerContext;
    }

    @Override
    public SessionEventListenerKey getListenerKey() {
        return listenerKey;
    }

    @Override
    public SessionEventListenerContext getListenerContext() {
        return listenerContext;
    }

    /**
     * Initialise for an initial set of clients. This dispatches events for
     * those clients together with the drained initialisation backlog. The
     * dispatcher will not take any more client events directly until the
     * backlog has been drained.
     *
     * @param initialClients initial clients
     */
    @Override
    public void initialise(Collection<Client> initialClients) {
        // Each selected client yields an OPEN event. A client awaiting reconnection also yields a
        // DISCONNECTED event whose old and new values are the same filtered properties.
        final int numberOfClients = initialClients.size();
        LOG.debug("{} initialising {} clients", this, numberOfClients);

        final Set<SessionId> initialSessionIds = new HashSet<>(numberOfClients);
        final List<SessionPropertiesEvent> events = new ArrayList<SessionPropertiesEvent>(numberOfClients);

        for (Client client : initialClients) {
            final SessionProperties sessionProperties = client.getSessionProperties();
            if (listenerContext.selects(sessionProperties)) {
                final InternalSessionId sessionId = client.getSessionId();
                final Map<String, String> filteredProperties = listenerContext.filterProperties(sessionProperties);
                initialSessionIds.add(sessionId);
                events.add(SessionPropertiesEvent.createOpenEvent(sessionId, filteredProperties));

                if (client.isAwaitingReconnection()) {
                    // Include a disconnect event
                    events.add(SessionPropertiesEvent.createUpdateEvent(
                            sessionId,
                            ClientControl.SessionPropertiesStream.EventType.DISCONNECTED,
                            filteredProperties, filteredProperties));
                }
            }
        }

        drain(initialSessionIds, events);
        LOG.debug("{} initialised", this);
    }

    /**
     * Drain the backlog and signal new event dispatch, even if some internal
     * errors occur.
     */
    private void drain(Set<SessionId> initialSessionIds, List<SessionPropertiesEvent> events) {
        LOG.debug("{} draining", this);

        // A second initialisation finds the backlog already null and throws.
        final Queue<SessionPropertiesEvent> backlog = initialisationBacklog;
        if (backlog == null) {
            throw new IllegalStateException("This dispatcher has already been initialised.");
        }

        backlogLock.lock();
        try {
            // Closing stops the drain. The initial events are then not sent and the backlog is
            // left set.
            while (!closed.get()) {
                SessionPropertiesEvent event = backlog.poll();
                if (event == null) {
                    // The initial and backlogged events go out as one batch, sent while the lock
                    // is held. Concurrent dispatchEvent callers therefore wait, and their events
                    // follow the batch. Nothing is sent if the batch is empty.
                    if (!events.isEmpty()) {
                        sendEvents(new SessionPropertiesEventBatch(events));
                    }
                    initialisationBacklog = null;
                    return;
                }
                // Exclude open events already included in the initial set
                if (event.getType() == SessionPropertiesEvent.Type.OPEN) {
                    if (initialSessionIds.contains(event.sessionId())) {
                        continue;
                    }
                }
                events.add(event);
            }
        } finally {
            // Waiters are woken even if sending throws, so no caller stays blocked on a full
            // backlog.
            initialised.signalAll();
            backlogLock.unlock();
        }
    }

    @Override
    public void onSessionOpen(SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchEvent(SessionPropertiesEvent.createOpenEvent(
                properties.getClient().getSessionId(),
                listenerContext.filterProperties(properties)));
        }
    }

    @Override
    public void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(ClientControl.SessionPropertiesStream.EventType.UPDATED,
                oldValues, properties);
        }
    }

    @Override
    public void onSessionClose(ClientCloseReason reason, SessionProperties properties) {
        if (listenerContext.selects(properties)) {

            InternalSessionId sessionId = properties.getClient().getSessionId();
            // No close event is sent for the listener's own session.
            if (!sessionId.equals(listenerKey.getSessionId())) {
                // No close event is sent for the listener's own session
                dispatchEvent(SessionPropertiesEvent.createCloseEvent(
                    sessionId, translateCloseReason(reason),
                    listenerContext.filterProperties(properties)));
            }
        }
    }

    /** Translate a {@link ClientCloseReason} to the constant used in the API */
    static ClientControl.CloseReason translateCloseReason(ClientCloseReason reason) {
        return CLOSE_REASON_MAP.get(reason);
    }

    @Override
    public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(ClientControl.SessionPropertiesStream.EventType.RECONNECTED,
                oldValues, properties);
        }
    }

    @Override
    public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
        if (listenerContext.selects(properties)) {
            dispatchUpdateEvent(ClientControl.SessionPropertiesStream.EventType.FAILED_OVER,
                oldValues, properties);
        }
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
        // A plain disconnect is not reported; only disconnects that await reconnection are.
        if (awaitingReconnection && listenerContext.selects(properties)) {
            dispatchDisconnectedEvent(properties);
        }
    }

    /**
     * Marks this dispatcher as closed.
     */
    @Override
    public void close() {
        // Sets the flag, and only the first call logs. This stops drain and wakes callers waiting
        // on a full backlog.
        if (closed.compareAndSet(false, true)) {
            LOG.debug("{} closed", this);
            backlogLock.lock();
            try {
                initialised.signalAll();
            }
            finally {
                backlogLock.unlock();
            }
        }
    }

    private void dispatchUpdateEvent(
        final ClientControl.SessionPropertiesStream.EventType eventType,
        Map<String, String> oldValues, SessionProperties properties) {

        final Map<String, String> filteredOldValues = listenerContext.filterPropertyMap(oldValues);
        // An UPDATED event is dropped when none of the changed properties is of interest. Other
        // event types are sent even with empty old values.
        if (filteredOldValues.isEmpty() && eventType == ClientControl.SessionPropertiesStream.EventType.UPDATED) {
            return;
        }
        dispatchEvent(SessionPropertiesEvent.createUpdateEvent(
            properties.getClient().getSessionId(),
            eventType,
            filteredOldValues,
            listenerContext.filterProperties(properties)));
    }

    private void dispatchDisconnectedEvent(SessionProperties properties) {
        final Map<String, String> filteredProperties = listenerContext.filterProperties(properties);
        dispatchEvent(SessionPropertiesEvent.createUpdateEvent(
            properties.getClient().getSessionId(),
            ClientControl.SessionPropertiesStream.EventType.DISCONNECTED,
            filteredProperties, filteredProperties));
    }

    private void dispatchEvent(SessionPropertiesEvent event) {
        while (true) {
            final Queue<SessionPropertiesEvent> backlog = initialisationBacklog;

            // If the backlog is no longer set (null), it means initialisation
            // has taken place, so send the event directly
            if (backlog == null) {
                sendEvent(event);
                return;
            }

            // If the backlog is not null, then initialisation has not taken
            // place yet. Reserve a place in the queue atomically or wait if
            // there is no space
            backlogLock.lock();
            try {
                // Check again inside lock to prevent conflict with backlog
                // being flushed and set to null in initialise(_)
                if (backlog != initialisationBacklog) {
                    continue;
                }

                if (closed.get()) {
                    return;
                }

                if (backlog.size() < MAX_BACKLOG_LENGTH) {
                    backlog.add(event);
                    return;
                }
                try {
                    // After waking, the event is sent directly rather than queued. On interrupt
                    // or close the event is not sent.
                    initialised.await();
                    if (closed.get()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    throw new DiffusionInterruptedException(e);
                }
            } finally {
                backlogLock.unlock();
            }
            // Waited for initialisation, so send the event directly
            sendEvent(event);
            return;
        }
    }

    private void sendEvent(SessionPropertiesEvent event) {
        sendEvents(new SessionPropertiesEventBatch(event));
    }

    @Override
    public synchronized void sendEvents(SessionPropertiesEventBatch batch) {
        sender.sendEvents(batch);
    }

    @Override
    public String toString() {
        return "Session Event Dispatcher for " + listenerKey;
    }

}
