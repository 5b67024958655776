/*
 * Checks a reconnection request against the session it wants to resume and rejects it if the
 * client type, the connector or the protocol version differs. The rules run in list order inside
 * reconnect, and the first one that fails sends a protocol-error rejection and stops the checks.
 * Only when every rule passes is the request handed to the next handler. Each rule logs the
 * disallowed new value and the current value at debug level.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Rejects a reconnection that changes the client type, the connector or the
 * protocol version of the original session.
 */
@Immutable
final class ValidateReconnection extends AbstractConnectionHandler {
    private static final Logger LOG = I18nLogger.getLogger(ValidateReconnection.class);

    /**
     * Built per instance and never changed afterwards. Checking stops at the first failure, so the
     * order decides which rule's debug message gets logged.
     */
    private final List<Rule> rules = Arrays.asList(
        new ClientTypeCantChange(),
        new ConnectorCantChange(),
        new ProtocolCantChange()
    );

    @Override
    public void reconnect(
        ConnectionHandler next,
        ConnectorContext connectorContext,
        ConnectionContext connectionContext,
        ReconnectionRequest reconnectionRequest,
        ConnectionState connectionState,
        InternalClient reconnectionClient,
        ClientInfo originalDetails) {

        for (Rule rule : rules) {
            if (!rule.check(originalDetails, connectorContext, reconnectionRequest)) {
                // The rejection echoes the protocol version from the request, not the one the
                // session had, and uses the handshake of the current connection.
                connectionRejected(ResponseCode.CONNECTION_PROTOCOL_ERROR,
                    reconnectionRequest.getProtocolVersion(), connectionContext.handshake());
                // Returning here keeps the remaining rules and the next handler from running.
                return;
            }
        }

        next.reconnect(
            null, // terminate the handler chain
            connectorContext,
            connectionContext,
            reconnectionRequest,
            connectionState,
            reconnectionClient,
            originalDetails
        );
    }

    /**
     * Returns true when the reconnection keeps this property of the original session, and false to
     * have it rejected.
     */
    private interface Rule {
        boolean check(
            ClientInfo client,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest
        );
    }

    private static final class ClientTypeCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo client,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest) {

            ClientType currentClientType =
                client.getConnectionInfo().getConnectionType().getClientType();

            ClientType newClientType =
                reconnectionRequest.getConnectionType().getClientType();

            // Compared with equals, so two distinct but equal client types pass.
            if (!currentClientType.equals(newClientType)) {
                LOG.debug("Disallowing reconnect with changed client type {}, "
                    + "current client type is {}", newClientType, currentClientType);

                return false;
            }

            return true;
        }
    }


    private static final class ConnectorCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo client,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest) {

            // The original connector is read from the session's "$Connector" property and matched
            // against the configured name of the connector the reconnection arrives on.
            String currentConnector = client
                .getSessionProperties()
                .get("$Connector");

            String newConnector = connectorContext
                .getConfiguration()
                .getName();

            if (!currentConnector.equals(newConnector)) {
                LOG.debug("Disallowing reconnect with changed connector {}, "
                    + "current connector is {}", newConnector, currentConnector);

                return false;
            }

            return true;
        }
    }

    private static final class ProtocolCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo client,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest) {

            ProtocolVersion currentProtocolVersion =
                client.getConnectionInfo().getProtocolVersion();

            ProtocolVersion newProtocolVersion =
                reconnectionRequest.getProtocolVersion();

            // Compared by reference with !=, not equals, so both versions must be the same
            // instance to pass.
            if (currentProtocolVersion != newProtocolVersion) {
                LOG.debug("Disallowing reconnect with changed protocol {}, "
                    + "current protocol is {}", newProtocolVersion, currentProtocolVersion);

                return false;
            }

            return true;
        }
    }
}
