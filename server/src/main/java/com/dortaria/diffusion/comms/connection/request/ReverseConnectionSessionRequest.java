package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import net.jcip.annotations.Immutable;

/**
 * A connection that a primary server opened to this server, which is to carry a session of this
 * server with the primary.
 */
@Immutable
public final class ReverseConnectionSessionRequest {

    private final String theRemoteServerName;
    private final String theRequestId;
    private final NetworkChannel theNetworkChannel;
    private final ProtocolVersion theProtocolVersion;

    /**
     * Constructor.
     *
     * @param remoteServerName the name of the remote server definition
     * @param requestId the id of the request the primary answers
     * @param networkChannel the connection
     * @param protocolVersion the protocol version
     */
    public ReverseConnectionSessionRequest(
        String remoteServerName,
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion protocolVersion) {
        theRemoteServerName = remoteServerName;
        theRequestId = requestId;
        theNetworkChannel = networkChannel;
        theProtocolVersion = protocolVersion;
    }

    /**
     * @return the name of the remote server definition
     */
    public String getRemoteServerName() {
        return theRemoteServerName;
    }

    /**
     * @return the id of the request
     */
    public String getRequestId() {
        return theRequestId;
    }

    /**
     * @return the connection
     */
    public NetworkChannel getNetworkChannel() {
        return theNetworkChannel;
    }

    /**
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return theProtocolVersion;
    }
}
