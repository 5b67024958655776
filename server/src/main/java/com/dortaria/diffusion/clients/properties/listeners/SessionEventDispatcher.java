package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;

import java.util.Collection;

/**
 * Dispatches the session events that one listener selects.
 */
public interface SessionEventDispatcher extends SessionEventNotifier {

    /**
     * @return the key of the listener
     */
    SessionEventListenerKey getListenerKey();

    /**
     * @return the listener's selection and requested properties
     */
    SessionEventListenerContext getListenerContext();

    /**
     * Sends the open events of the existing sessions and starts dispatching
     * events held back until now.
     *
     * @param initialClients the sessions that exist
     */
    void initialise(Collection<Client> initialClients);

    /**
     * Stops dispatching.
     */
    void close();
}
