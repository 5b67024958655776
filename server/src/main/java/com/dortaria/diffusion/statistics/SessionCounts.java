package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

/**
 * Counts of the sessions of the server, by connection type.
 */
public interface SessionCounts {

    /**
     * Count a session that has opened.
     *
     * @param connectionType the connection type of the session
     */
    void addClient(InternalConnectionType connectionType);

    /**
     * Count a session that has closed.
     *
     * @param connectionType the connection type of the session
     */
    void removeClient(InternalConnectionType connectionType);

    /**
     * @return true if a remote server, reverse or fan-out session is open
     */
    boolean hasRemoteServerSession();
}
