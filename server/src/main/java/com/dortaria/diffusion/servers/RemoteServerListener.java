package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.session.Session;

/**
 * Told when the connection to a remote server opens and closes.
 */
public interface RemoteServerListener {

    /**
     * @param serverName the remote server
     * @param session the session connected to it
     */
    void onRemoteServerConnected(String serverName, Session session);

    /**
     * @param serverName the remote server
     */
    void onRemoteServerDisconnected(String serverName);
}
