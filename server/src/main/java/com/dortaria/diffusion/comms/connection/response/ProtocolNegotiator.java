package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Chooses the protocol version of a connection.
 */
@FunctionalInterface
public interface ProtocolNegotiator {

    /**
     * @param requested the version the client asked for
     * @return the version the connection is to use
     */
    ProtocolVersion calculateProtocol(ProtocolVersion requested);
}
