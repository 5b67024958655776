package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * What the server keeps of a session's connection: its type, capabilities, protocol version and
 * the reconnection timeout the client proposed.
 */
@Immutable
public final class ConnectionInfo {

    private final InternalConnectionType theConnectionType;
    private final ConnectionCapabilities theCapabilities;
    private final ProtocolVersion theProtocolVersion;
    private final int theClientProposedReconnectTime;

    /**
     * Constructor.
     *
     * @param connectionType the connection type
     * @param capabilities the capabilities
     * @param protocolVersion the protocol version
     * @param clientProposedReconnectTime the reconnection timeout the client proposed, in
     *        milliseconds
     */
    public ConnectionInfo(
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        ProtocolVersion protocolVersion,
        int clientProposedReconnectTime) {
        theConnectionType = connectionType;
        theCapabilities = capabilities;
        theProtocolVersion = protocolVersion;
        theClientProposedReconnectTime = clientProposedReconnectTime;
    }

    /**
     * @return the connection type
     */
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
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return theProtocolVersion;
    }

    /**
     * @return the reconnection timeout the client proposed, in milliseconds
     */
    public int getClientProposedReconnectTime() {
        return theClientProposedReconnectTime;
    }

    /**
     * @return the same connection without zlib compression
     */
    public ConnectionInfo withoutCompression() {
        return new ConnectionInfo(
            theConnectionType,
            theCapabilities.withoutZlibCompression(),
            theProtocolVersion,
            theClientProposedReconnectTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionInfo)) {
            return false;
        }
        final ConnectionInfo other = (ConnectionInfo) obj;
        return theConnectionType == other.theConnectionType
            && theCapabilities == other.theCapabilities
            && theProtocolVersion.equals(other.theProtocolVersion)
            && theClientProposedReconnectTime == other.theClientProposedReconnectTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theConnectionType, theCapabilities, theProtocolVersion, theClientProposedReconnectTime);
    }

    @Override
    public String toString() {
        return theConnectionType + " " + theCapabilities + " protocol " + theProtocolVersion;
    }
}
