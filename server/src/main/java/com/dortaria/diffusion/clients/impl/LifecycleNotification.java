package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;

/**
 * Abstraction for notifying client lifecycle events.
 */
interface LifecycleNotification {

    /**
     * Notify that a client has connected.
     * @param client the connected client
     */
    void notifyConnected(InternalClient client);

    /**
     * Notify that a client has disconnected.
     * @param client the disconnected client
     */
    void notifyDisconnected(InternalClient client);

    /**
     * Notify that a client has closed.
     * @param client the closed client
     * @param reason the reason for the closure
     */
    void notifyClosed(Client client, ClientCloseReason reason);

}
