package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request of a client to connect a new session.
 */
@Immutable
public final class ConnectionRequest implements ConnectOrReconnectRequest {

    /**
     * The session property by which a server that connects to another names itself, so that a
     * server does not connect to itself.
     */
    private static final String SERVER_UUID_PROPERTY = "SERVER_UUID";

    private final ProtocolVersion theProtocolVersion;
    private final InternalConnectionType theConnectionType;
    private final ConnectionCapabilities theCapabilities;
    private final String thePrincipal;
    private final Credentials theCredentials;
    private final Map<String, String> theProposedSessionProperties;
    private final int theReconnectionTimeout;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version
     * @param connectionType the connection type
     * @param capabilities the capabilities
     * @param principal the principal
     * @param credentials the credentials
     * @param proposedSessionProperties the session properties the client proposes, copied
     * @param reconnectionTimeout the reconnection timeout the client proposes, in milliseconds
     */
    public ConnectionRequest(
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        String principal,
        Credentials credentials,
        Map<String, String> proposedSessionProperties,
        int reconnectionTimeout) {
        theProtocolVersion = protocolVersion;
        theConnectionType = connectionType;
        theCapabilities = capabilities;
        thePrincipal = principal;
        theCredentials = credentials;
        theProposedSessionProperties = Map.copyOf(proposedSessionProperties);
        theReconnectionTimeout = reconnectionTimeout;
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
     * @return the principal
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return the session properties the client proposes
     */
    public Map<String, String> getProposedSessionProperties() {
        return theProposedSessionProperties;
    }

    /**
     * @return the reconnection timeout the client proposes, in milliseconds
     */
    public int getReconnectionTimeout() {
        return theReconnectionTimeout;
    }

    /**
     * @return the UUID of the server that connects, or null if a server does not connect
     */
    public String getServerUUID() {
        return theProposedSessionProperties.get(SERVER_UUID_PROPERTY);
    }

    @Override
    public String toString() {
        return "ConnectionRequest[" + theConnectionType + ", " + theProtocolVersion + ", " + thePrincipal + "]";
    }
}
