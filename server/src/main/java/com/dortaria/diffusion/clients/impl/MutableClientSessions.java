package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;

/**
 * The client sessions, with the operations that change them.
 */
public interface MutableClientSessions extends ClientSessions, LifecycleNotification {

    /**
     * Adds a client, giving it a new session token.
     *
     * @param client the client
     */
    void put(Client client);

    /**
     * Removes a closed client and notifies the close listeners.
     *
     * @param client the client
     * @param closeReason why it closed
     */
    void notifyClosed(Client client, ClientCloseReason closeReason);
}
