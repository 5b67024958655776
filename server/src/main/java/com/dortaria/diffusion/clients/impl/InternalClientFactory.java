package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

/**
 * Factory for various combinations of {@link InternalClient}.
 *
 */
interface InternalClientFactory {

    /**
     * Factory method.
     *
     * @param connectorContext the connector context
     * @param clientContext user defined context object
     * @param connectionInfo connection info to use
     * @param sessionId the session id for the new client
     * @param connectionProperties the connection properties
     * @return an internal client
     */
    ClientPackageInterface create(
            ConnectorContext connectorContext,
            ClientContext clientContext,
            ConnectionInfo connectionInfo,
            InternalSessionId sessionId,
            Map<String, String> connectionProperties);

    /**
     * Factory method.
     *
     * @param connectorContext the connector context
     * @param clientContext user defined context object
     * @param sessionId the session id for the new client
     * @param clientInfo the original client info
     * @return an internal client
     */
    ClientPackageInterface createForFailover(
            ConnectorContext connectorContext,
            ClientContext clientContext,
            InternalSessionId sessionId,
            ClientInfo clientInfo);
}
