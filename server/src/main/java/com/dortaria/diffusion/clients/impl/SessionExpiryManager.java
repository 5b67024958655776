package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;

/**
 * Closes sessions whose authentication has expired.
 */
public interface SessionExpiryManager {

    /**
     * Schedules the close of a client at the expiry in its session properties.
     *
     * @param client the client
     */
    void setExpiry(Client client);

    /**
     * Reschedules the close of a client after its expiry changed.
     *
     * @param client the client
     */
    void resetExpiry(Client client);
}
