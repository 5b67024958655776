package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

/**
 * A {@link SessionFactory} with the settings the server uses for its own connections.
 */
public interface ExtendedSessionFactory extends SessionFactory {

    /**
     * @param connectionType the connection type to ask for
     * @return a factory with the connection type set
     */
    ExtendedSessionFactory requestedConnectionType(InternalConnectionType connectionType);

    /**
     * @param key a session property key
     * @param value its value
     * @return a factory with the property added
     */
    ExtendedSessionFactory property(String key, String value);

    /**
     * @param protocolVersion the protocol version to ask for
     * @return a factory with the version set
     */
    ExtendedSessionFactory requestedProtocol(ProtocolVersion protocolVersion);

    /**
     * Opens a session over a connection that the server accepted from the remote server.
     *
     * @param url the URL the session is to name
     * @param channel the accepted connection
     * @return the session
     */
    Session openReverse(String url, NetworkChannel channel);
}
