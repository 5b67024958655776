package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;

/**
 * Defines a listener to the sessions repository.
 * <p>
 * Some notifications are triggered by the progression of states such as creation, authentication and closure.
 * These are not guaranteed to occur in the same thread. Once a client has transitioned to {@code CLOSING} in one
 * thread, no further state transitions will be announced.
 */
public interface ClientSessionsListener {

    /**
     *  Notification that a session was created.
     *
     *  @param session the client session
     */
    void onSessionCreated(InternalClient session);

    /**
     * Notification that a reconnected client session becomes connected.
     *
     * @param session the client session
     */
    void onSessionConnected(InternalClient session);

    /**
     * Notification that a connected client session becomes disconnected.
     *
     * @param session the client session
     */
    void onSessionDisconnected(InternalClient session);

    /**
     * Notification that a client session has been closed, or will be soon.
     * <p>
     * It is not guaranteed that this notification will be sent in the same thread as the actual closing.
     *  @param session the client session
     * @param reason the close reason
     */
    void onSessionClosed(InternalClient session, ClientCloseReason reason);

}
