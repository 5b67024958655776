package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Map;

/**
 * Receives notifications of session lifecycle and session property events.
 */
public interface SessionEventNotifier {

    /**
     * Notification that a session has been opened in a running state.
     *
     * @param properties properties of the new session
     */
    void onSessionOpen(SessionProperties properties);

    /**
     * Notification that the specified values (specified as a map of the keys populated with the corresponding
     * old values) have been modified.
     *
     * @param oldValues map populated with the old values for the keys that have changed
     * @param properties the new session properties reflecting the new values for the modified keys.
     */
    void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties);

    /**
     * Notification that a session has transitioned from the running state to the closing state.
     *
     * @param reason the reason for the closure
     * @param properties properties of the closing session
     */
    void onSessionClose(ClientCloseReason reason, SessionProperties properties);

    /**
     * Notification that a session has transitioned from the closed state to the running state,
     * having been reconnected.
     *
     * @param oldValues map populated with the old values for the keys that have changed
     * @param properties properties of the new session
     */
    void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties);

    /**
     * Notification that a session has transitioned from the closed state to the running state,
     * having failed over as a result of one of its server nodes shutting down.
     *
     * @param oldValues map populated with the old values for the keys that have changed
     * @param properties properties of the new session
     */
    void onSessionFailover(Map<String, String> oldValues, SessionProperties properties);

    /**
     * Notification that a session has transitioned from the running state to the closed state,
     * having been disconnected.
     *
     * @param properties properties of the disconnected session
     * @param awaitingReconnection <code>true</code> if the client is expected to attempt to reconnect,
     * <code>false</code> otherwise.
     */
    void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection);

}
