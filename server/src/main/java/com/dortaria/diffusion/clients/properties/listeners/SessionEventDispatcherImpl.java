package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The default implementation of a session properties dispatcher.
 *
 */
@ThreadSafe
final class SessionEventDispatcherImpl implements SessionEventDispatcher, SessionEventSender {

  
  /**
   * The backlog holds up to this many events, 1023 by default. Once it is full, senders block
   * until initialisation finishes.
   */
  private static final int MAX_BACKLOG_LENGTH = 
      ConfigurationUtils.getIntegerSystemProperty(
          "diffusion.sessionpropertiesdispatcher.backloglength", 1023);

  private static final Logger LOG = I18nLogger.getLogger(SessionEventDispatcherImpl.class);

  private final SessionEventListenerKey listenerKey;

  private final SessionEventListenerContext listenerContext;

  /**
   * This is non-null until drain finishes and null from then on. Null means events go straight to
   * the sender.
   */
  private volatile Queue<SessionPropertiesEvent> initialisationBacklog;
  private final ReentrantLock backlogLock;
  private final Condition initialised;
  private final AtomicBoolean closed;
  
  /**
   * These are sessions already reported in the initial snapshot. Each one suppresses at most one
   * later OPEN event, whether that event was queued or live.
   */
  private final Set<SessionId> initialSessionIds;
  
  private final SessionEventSender sender;
  
  
  /**
   * Constructor.
   * 
   * @param listenerKey
   * @param sender
   * @param listenerContext
   */
  SessionEventDispatcherImpl(SessionEventListenerKey listenerKey, 
      SessionEventSender sender,
      SessionEventListenerContext listenerContext) {
    
    this.initialisationBacklog = new ArrayDeque<>(MAX_BACKLOG_LENGTH);
    this.backlogLock = new ReentrantLock();
    this.initialised = backlogLock.newCondition();
    this.closed = new AtomicBoolean(false);
    this.initialSessionIds = ConcurrentHashMap.newKeySet();
    
    this.listenerKey = listenerKey;
    this.sender = sender;
    this.listenerContext = listenerContext;
  }

  
  /**
   * Return the unique key for the listener.
   * 
   * @return
   */
  @Override
  public SessionEventListenerKey getListenerKey() {
   return listenerKey;
  }


  /**
   * Return the context for this dispatcher.
   */
  @Override
  public SessionEventListenerContext getListenerContext() {
    return listenerContext;
  }
  
  
  /**
   * This may be called once. A second call throws IllegalStateException from drain.
   */
  @Override
  public void initialise(Collection<Client> initialClients) {
    int numberOfClients = initialClients.size();

    LOG.debug("{} initialising {} clients", this, numberOfClients);

    List<SessionPropertiesEvent> events = new ArrayList<>(numberOfClients);

    for (Client client : initialClients) {
      SessionProperties sessionProperties = client.getSessionProperties();
      if (listenerContext.selects(sessionProperties)) {
        
        InternalSessionId sessionId = client.getSessionId();
        Map<String, String> filteredProperties = listenerContext.filterProperties(sessionProperties);
        
        // The id is recorded before drain runs, so an OPEN for this session that is already in the
        // backlog is dropped.
        initialSessionIds.add(sessionId);
        
        events.add(SessionPropertiesEvent.createOpenEvent(sessionId, filteredProperties));
        
        // A session awaiting reconnection is reported as an OPEN followed by a DISCONNECTED
        // update, with the same map as both old and new values.
        if (client.isAwaitingReconnection()) {
          events.add(SessionPropertiesEvent.createUpdateEvent(
                  sessionId,
                  EventType.DISCONNECTED,
                  filteredProperties,
                  filteredProperties));
        }
      }
    }

    drain(events);

    LOG.debug("{} initialised", this);
  }
  
  
  
  private void drain(List<SessionPropertiesEvent> events) {
    LOG.debug("{} draining", this);

    Queue<SessionPropertiesEvent> backlog = initialisationBacklog;
    // A null backlog means drain has already run, so a second initialise fails here.
    if (backlog == null) {
      throw new IllegalStateException("This dispatcher has already been initialised.");
    }

    backlogLock.lock();
    try {
      try {
        for (;;) {
          // When closed, drain returns without sending anything, including the snapshot. The
          // finally block still releases any waiting senders.
          if (closed.get()) {
            return;
          }

          SessionPropertiesEvent event = backlog.poll();
          if (event == null) {
            // Snapshot events come first, then backlog events in arrival order, all in one batch.
            // An empty list is never sent.
            if (!events.isEmpty()) {
              sendEvents(new SessionPropertiesEventBatch(events));
            }

            return;
          }
          
          // Removing the id makes sure only the first OPEN for that session is suppressed.
          if (event.getType() == SessionPropertiesEvent.Type.OPEN && initialSessionIds.remove(event.sessionId())) {
            // the session has already been reported in the initial events, so skip this open event
          } else {
            events.add(event);
          }
        }
        
      } finally {
        // This runs in finally so that blocked senders are released even if sending fails. Waiters
        // then see the backlog swapped out and send directly.
        initialisationBacklog = null;
        initialised.signalAll();
      }
    } finally {
      backlogLock.unlock();
    }
  }


  @Override
  public void onSessionOpen(SessionProperties properties) {
    if (listenerContext.selects(properties)) {
      InternalSessionId sessionId = properties.getClient().getSessionId();
      
      // if the session is in the initial set, the open event is not sent again
      dispatchOpenEvent(sessionId, 
          SessionPropertiesEvent.createOpenEvent(sessionId, listenerContext.filterProperties(properties)));
    }
  }


  @Override
  public void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties) {
    if (listenerContext.selects(properties)) {
      dispatchUpdateEvent(EventType.UPDATED, oldValues, properties);
    }
  }


  @Override
  public void onSessionClose(ClientCloseReason reason, SessionProperties properties) {
    if (listenerContext.selects(properties)) {
      InternalSessionId sessionId = properties.getClient().getSessionId();

      // forget this sessionId
      initialSessionIds.remove(sessionId);
      
      
      // no close event is sent for the listener's own session
      if (!sessionId.equals(listenerKey.getSessionId())) {

        dispatchEvent(
            SessionPropertiesEvent.createCloseEvent(sessionId, toApiCloseReason(reason), 
                listenerContext.filterProperties(properties)));
      }
    }
  }


  @Override
  public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
    if (listenerContext.selects(properties)) {
      dispatchUpdateEvent(EventType.RECONNECTED, oldValues, properties);
    }
  }


  @Override
  public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
    if (listenerContext.selects(properties)) {
      dispatchUpdateEvent(EventType.FAILED_OVER, oldValues, properties);
    }
  }
  
  @Override
  public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
    // A disconnect is reported only when the session is awaiting reconnection.
    if (awaitingReconnection) {
      if (listenerContext.selects(properties)) {
        dispatchDisconnectedEvent(properties);
      }
    }
  }


  @Override
  public void close() {
    // compareAndSet makes a repeated close a no-op, so the message is logged once.
    if (closed.compareAndSet(false, true)) {  
      LOG.debug("{} closed", this);
      // Wakes senders waiting on a full backlog, which a closed dispatcher may never drain.
      backlogLock.lock();
      try {
        initialised.signalAll();
      } finally {
        backlogLock.unlock();
      }
    }
  }


  /**
   * Dispatch update event.
   *   
   * @param eventType
   * @param oldValues
   * @param properties
   */
  private void dispatchUpdateEvent(
      EventType eventType,
      Map<String, String> oldValues,
      SessionProperties properties) {

    Map<String, String> filteredOldValues = listenerContext.filterPropertyMap(oldValues);
    // An UPDATED event is skipped when none of the changed properties pass the filter. RECONNECTED
    // and FAILED_OVER are sent even with empty old values.
    if (filteredOldValues.isEmpty() && eventType == EventType.UPDATED) {
      // Event would not indicate a change in information + did not indicate
      // different event type - so can skip this event
    } else {  
      dispatchEvent(
          SessionPropertiesEvent.createUpdateEvent(
              properties.getClient().getSessionId(),
              eventType,
              filteredOldValues,
              listenerContext.filterProperties(properties)));
    }
  }


  /**
   * Dispatch disconnected event.
   * 
   * @param properties
   */
  private void dispatchDisconnectedEvent(SessionProperties properties) {
    Map<String, String> filteredProperties = listenerContext.filterProperties(properties);
    dispatchEvent(SessionPropertiesEvent.createUpdateEvent(
            properties.getClient().getSessionId(),
            EventType.DISCONNECTED,
            filteredProperties,
            filteredProperties));
  }


  private void dispatchEvent(SessionPropertiesEvent event) {
    if (!addToInitialisationBacklog(event)) {
      sendEvent(event);
    }
  }


  /**
   * Returns true when the event was queued, or dropped because the dispatcher is closed, and false
   * once initialisation has finished. It blocks while the backlog is full.
   */
  private boolean addToInitialisationBacklog(SessionPropertiesEvent event) {
    Queue<SessionPropertiesEvent> backlog = initialisationBacklog;
    if (backlog == null) {
      return false;
    }

    backlogLock.lock();
    try {
      for (;;) {
        // This check is repeated under the lock because drain may have cleared the field after the
        // unlocked read.
        if (backlog != initialisationBacklog) {
          // This dispatcher has initialised
          return false;
        }
        
        if (closed.get()) {
          return true;
        }
        
        if (backlog.size() < MAX_BACKLOG_LENGTH) {
          backlog.add(event);
          return true;
        }
        
        try {
          // await releases the lock. Drain and close signal, so a full backlog blocks until
          // initialisation completes or the dispatcher closes. On interrupt the event is not
          // queued.
          initialised.await();
        } catch (InterruptedException e) {
          throw new DiffusionInterruptedException(e);
        }
      }
    } finally {
      backlogLock.unlock();
    }
  }

  
  /**
   * Dispatch an open event, unless it is added to the initialisation backlog or the session has already been
   * reported as part of the initial set.
   * <P/>
   * Each session in the initial set suppresses at most one open event.
   *
   * @param sessionId
   * @param event
   */
  private void dispatchOpenEvent(InternalSessionId sessionId, SessionPropertiesEvent event) {
    // The initial-set check applies only to live events. Queued OPEN events are checked in drain.
    if (!addToInitialisationBacklog(event) && !initialSessionIds.remove(sessionId)) {
      sendEvent(event);
    }
  }

  private void sendEvent(SessionPropertiesEvent event) {
    sendEvents(new SessionPropertiesEventBatch(event));
  }

  /**
   * Send a batch of events using the sender.
   * <P/>
   * We make sure this uses a consistent monitor object.
   * @param batch
   */
  @Override
  public synchronized void sendEvents(SessionPropertiesEventBatch batch) {
    // The method is synchronized so that the drain batch and direct sends never call the sender
    // concurrently.
    sender.sendEvents(batch);
  }

  
  @Override
  public String toString() {
    return "Session Event Dispatcher for " + listenerKey; 
  }

  /**
   * The close reason of the client API with the name of the server's reason; a session taken over
   * is reported as closed by its client, and a reason the API lacks as aborted.
   */
  private static CloseReason toApiCloseReason(ClientCloseReason reason) {
    if (reason == ClientCloseReason.SESSION_TAKEN_OVER) {
      return CloseReason.CLOSED_BY_CLIENT;
    }
    for (CloseReason apiReason : CloseReason.values()) {
      if (apiReason.name().equals(reason.name())) {
        return apiReason;
      }
    }
    return CloseReason.ABORTED;
  }
}
