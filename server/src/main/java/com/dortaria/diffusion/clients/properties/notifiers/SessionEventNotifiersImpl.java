/*
 * Relays session lifecycle and property events to a changing set of SessionEventNotifier
 * instances, such as the dispatchers that SessionEventServicesImpl adds when a listener starts and
 * removes when it is deregistered. Each event callback first checks the session's client and drops
 * the event if that client is a remote server client; otherwise it hands the event to the listener
 * support's apply. Notifiers can be added or removed at any time, since registration and event
 * delivery happen on different threads.
 */
package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SessionEventNotifiers}. Uses a copy-on-write list as
 * listeners will change infrequently, whilst notifiers will be
 * called for every session change.
 *
 */
@ThreadSafe
public final class SessionEventNotifiersImpl implements SessionEventNotifiers {

    private static final Logger LOG = LoggerFactory.getLogger(SessionEventNotifiersImpl.class);

    // support for the session event listeners
    private final ListenerSupport<SessionEventNotifier> theListenerSupport =
            new COWListListenerSupport<>();

    @Override
    public void addNotifier(SessionEventNotifier notifier) {
        // No duplicate check is made here, so whether one notifier can be added twice depends on
        // the listener support; SessionEventServicesImpl avoids it by adding a dispatcher only
        // while it is still the registered one for its key.
        theListenerSupport.add(notifier);
    }

    @Override
    public void removeNotifier(SessionEventNotifier notifier) {
        // Called by SessionEventServicesImpl.removeDispatcher before the dispatcher is closed, so
        // a closed dispatcher stops receiving events.
        theListenerSupport.remove(notifier);
    }

    @Override
    public void onSessionOpen(SessionProperties properties) {
        Client client = properties.getClient();
        // Remote server clients are filtered out before anything is logged or delivered, so no
        // notifier ever sees their events; the same guard is repeated in every callback below.
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of new session, {}", client);
            // The method reference lets apply call onSessionOpen on each current notifier with the
            // same properties object.
            theListenerSupport.apply(SessionEventNotifier::onSessionOpen, properties);
        }
    }

    @Override
    public void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties) {
        Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of change to {} : {}, {}",
                    client, properties, oldValues);
            // oldValues is forwarded as given, holding only the changed keys with their previous
            // values, while properties already holds the new values.
            theListenerSupport.apply(SessionEventNotifier::onSessionUpdate, oldValues, properties);
        }
    }

    @Override
    public void onSessionClose(ClientCloseReason reason, SessionProperties properties) {
        Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of session close, {}", client);
            theListenerSupport.apply(SessionEventNotifier::onSessionClose, reason, properties);
        }
    }

    @Override
    public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
        Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of reconnect of {} : {}, {}",
                    client, properties, oldValues);
            theListenerSupport.apply(SessionEventNotifier::onSessionReconnect, oldValues, properties);
        }
    }

    @Override
    public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
        Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of failover of {} : {}, {}",
                    client, properties, oldValues);
            theListenerSupport.apply(SessionEventNotifier::onSessionFailover, oldValues, properties);
        }
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection) {
        Client client = properties.getClient();
        if (!client.isRemoteServerClient()) {
            LOG.trace("Informing listeners of disconnect of {} : {}", client, properties);
            // The awaitingReconnection flag is passed on unchanged so each notifier can tell a
            // temporary disconnect from a final one.
            theListenerSupport.apply(SessionEventNotifier::onSessionDisconnect, properties, awaitingReconnection);
        }
    }

    @Override
    public String toString() {
        // Yields the simple class name, SessionEventNotifiersImpl, with no per-instance state.
        return getClass().getSimpleName();
    }
}
