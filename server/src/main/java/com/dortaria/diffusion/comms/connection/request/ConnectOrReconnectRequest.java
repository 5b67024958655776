package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * A request of a client to connect a new session or reconnect an existing one.
 */
public interface ConnectOrReconnectRequest {

    /**
     * @return the type of connection
     */
    InternalConnectionType getConnectionType();

    /**
     * @return the protocol version the client asked for
     */
    ProtocolVersion getProtocolVersion();
}
