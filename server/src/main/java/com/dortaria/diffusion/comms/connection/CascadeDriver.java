package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;
import java.util.List;

/**
 * Connects to the first of a list of servers that accepts a connection request.
 */
public interface CascadeDriver {

    /**
     * Tries each server in turn until one accepts the request.
     *
     * @param servers the servers, in order
     * @param networkContext the context of the selector the connection is to use
     * @param request the connection request
     * @param listener notified of the steps
     * @param maximumMessageSize the maximum message size, in bytes
     * @return the outcome
     * @throws IOException if no server accepts the request
     */
    ConnectionHandshakeResult connect(
        List<ServerDetails> servers,
        NetworkContext networkContext,
        ConnectionRequest request,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;
}
