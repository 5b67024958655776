package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;

/**
 * The client sessions, with the operations that change them.
 */
interface MutableClientSessions extends ClientSessions {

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

    /**
     * Notifies the listeners that a client connected.
     *
     * @param client the client
     */
    void notifyConnected(InternalClient client);

    /**
     * Notifies the listeners that a client disconnected.
     *
     * @param client the client
     */
    void notifyDisconnected(InternalClient client);
}
