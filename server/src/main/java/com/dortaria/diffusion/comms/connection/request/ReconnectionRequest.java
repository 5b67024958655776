package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * A request of a client to reconnect a session, with how far each side has got with the other's
 * messages.
 */
@Immutable
public final class ReconnectionRequest implements ConnectOrReconnectRequest {

    private final ProtocolVersion theProtocolVersion;
    private final InternalConnectionType theConnectionType;
    private final ConnectionCapabilities theCapabilities;
    private final SessionToken theToken;
    private final int theAvailableClientSequence;
    private final int theLastServerSequence;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version
     * @param connectionType the connection type
     * @param capabilities the capabilities
     * @param token the token of the session
     * @param availableClientSequence the sequence of the earliest message the client can resend
     * @param lastServerSequence the sequence of the last message the client received
     */
    public ReconnectionRequest(
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        SessionToken token,
        int availableClientSequence,
        int lastServerSequence) {
        theProtocolVersion = protocolVersion;
        theConnectionType = connectionType;
        theCapabilities = capabilities;
        theToken = token;
        theAvailableClientSequence = availableClientSequence;
        theLastServerSequence = lastServerSequence;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return theProtocolVersion;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return theConnectionType;
    }

    /**
     * @return the capabilities
     */
    public ConnectionCapabilities getCapabilities() {
        return theCapabilities;
    }

    /**
     * @return the token of the session
     */
    public SessionToken getToken() {
        return theToken;
    }

    /**
     * @return the sequence of the earliest message the client can resend
     */
    public int availableClientSequence() {
        return theAvailableClientSequence;
    }

    /**
     * @return the sequence of the last message the client received
     */
    public int lastServerSequence() {
        return theLastServerSequence;
    }

    @Override
    public String toString() {
        return "ReconnectionRequest[" + theConnectionType + ", " + theProtocolVersion + "]";
    }
}
