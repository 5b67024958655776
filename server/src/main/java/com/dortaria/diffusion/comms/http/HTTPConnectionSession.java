package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.nio.NetworkChannel;

/**
 * A session whose messages travel over HTTP requests, as seen by the connections that carry
 * them.
 */
public interface HTTPConnectionSession {

    /**
     * @return the id of the session, as shown in logs
     */
    String getClientID();

    /**
     * Called when the client closes a connection of the session.
     *
     * @param channel the connection
     */
    void httpReadEOF(NetworkChannel channel);
}
