package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * The server's answer to a connection request. A successful connection also carries the session
 * id and token, the ping period and the maximum message size.
 */
@Immutable
public final class ConnectionResponse {

    private final ProtocolVersion theProtocolVersion;
    private final ResponseCode theCode;
    private final InternalSessionId theSessionId;
    private final SessionToken theSessionToken;
    private final long theSystemPingPeriod;
    private final int theMaximumMessageSize;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version
     * @param code the outcome
     * @param sessionId the session id, or null
     * @param sessionToken the session token, or null
     * @param systemPingPeriod the ping period, in milliseconds
     * @param maximumMessageSize the maximum message size, in bytes
     */
    public ConnectionResponse(
        ProtocolVersion protocolVersion,
        ResponseCode code,
        InternalSessionId sessionId,
        SessionToken sessionToken,
        long systemPingPeriod,
        int maximumMessageSize) {
        theProtocolVersion = protocolVersion;
        theCode = code;
        theSessionId = sessionId;
        theSessionToken = sessionToken;
        theSystemPingPeriod = systemPingPeriod;
        theMaximumMessageSize = maximumMessageSize;
    }

    /**
     * @param protocolVersion the protocol version
     * @param code the outcome
     * @return a response with no session
     */
    public static ConnectionResponse createResponse(ProtocolVersion protocolVersion, ResponseCode code) {
        return new ConnectionResponse(protocolVersion, code, null, null, 0, 0);
    }

    /**
     * @param protocolVersion the protocol version
     * @param sessionId the session id
     * @param sessionToken the session token
     * @param systemPingPeriod the ping period, in milliseconds
     * @param maximumMessageSize the maximum message size, in bytes
     * @return a response for a connected session
     */
    public static ConnectionResponse createConnectionResponse(
        ProtocolVersion protocolVersion,
        InternalSessionId sessionId,
        SessionToken sessionToken,
        long systemPingPeriod,
        int maximumMessageSize) {
        return new ConnectionResponse(
            protocolVersion, ResponseCode.OK, sessionId, sessionToken, systemPingPeriod, maximumMessageSize);
    }

    /**
     * @param code the outcome of the reconnection
     * @param protocolVersion the protocol version
     * @param sessionId the session id
     * @param sessionToken the session token
     * @param systemPingPeriod the ping period, in milliseconds
     * @param maximumMessageSize the maximum message size, in bytes
     * @return a response for a reconnected session
     */
    public static ConnectionResponse createReconnectionResponse(
        ResponseCode code,
        ProtocolVersion protocolVersion,
        InternalSessionId sessionId,
        SessionToken sessionToken,
        long systemPingPeriod,
        int maximumMessageSize) {
        return new ConnectionResponse(
            protocolVersion, code, sessionId, sessionToken, systemPingPeriod, maximumMessageSize);
    }

    /**
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return theProtocolVersion;
    }

    /**
     * @return the outcome
     */
    public ResponseCode getCode() {
        return theCode;
    }

    /**
     * @return the session id, or null
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the session token, or null
     */
    public SessionToken getSessionToken() {
        return theSessionToken;
    }

    /**
     * @return the ping period, in milliseconds
     */
    public long getSystemPingPeriod() {
        return theSystemPingPeriod;
    }

    /**
     * @return the maximum message size, in bytes
     */
    public int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }

    @Override
    public String toString() {
        return "ConnectionResponse[" + theCode + ", " + theProtocolVersion + ", " + theSessionId + "]";
    }
}
