package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;

/**
 * Opens the connections of a primary server to its secondary acceptors.
 */
public interface ReversePrimaryConnector {

    /**
     * Connects to a secondary server and asks it to accept the connection for the session of a
     * secondary acceptor definition.
     *
     * @param serverName the name of the remote server definition at the secondary
     * @param requestId the id of the request
     * @param serverUUID the UUID of this server
     * @param serverDetails the secondary server
     * @param networkContext the context of the selector the connection is to use
     * @param maximumMessageSize the maximum message size, in bytes
     * @return the accepted connection
     * @throws IOException if the connection fails or is refused
     */
    ReversePrimaryConnectionResult connect(
        String serverName,
        String requestId,
        String serverUUID,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        int maximumMessageSize) throws IOException;
}
