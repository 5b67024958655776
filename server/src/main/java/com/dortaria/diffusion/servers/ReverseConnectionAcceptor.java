package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.util.concurrent.Executor;

/**
 * Accepts reverse connections.
 */
interface ReverseConnectionAcceptor {

    /**
     * Accept a new connection.
     *
     * @param serverName the name of the new connection
     * @param channel the {@link NetworkChannel} for the new socket connection
     * @param version the protocol version to use
     * @param executor the {@link Executor} to use for asynchronous operations
     */
    void acceptConnection(String serverName,
        NetworkChannel channel,
        ProtocolVersion version,
        Executor executor);
}
