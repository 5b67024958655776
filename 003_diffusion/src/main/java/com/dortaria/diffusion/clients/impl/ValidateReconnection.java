/*
 * Checks a reconnection attempt against the details recorded for the session's original
 * connection, and only then passes it down the handler chain. The reconnect method applies the
 * rules in list order. The first rule that fails rejects the handshake with
 * CONNECTION_PROTOCOL_ERROR and stops processing, so no later rule or the next handler runs. If
 * every rule passes, the call is forwarded to the next handler unchanged, except that null is
 * passed as that handler's own successor. The rules compare three things between the original and
 * new connection: client type, connector name and protocol version.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A handler that validates reconnections.
 */
@Immutable
final class ValidateReconnection extends AbstractConnectionHandler {
    /**
     * The logger for this class.
     */
    private static final Logger LOG = I18nLogger.getLogger(ValidateReconnection.class);

    /**
     * The rules we use to decide if a reconnection is valid.
     */
    private final List<Rule> rules = Arrays.asList(
        new ClientTypeCantChange(),
        new ConnectorCantChange(),
        new ProtocolCantChange()
    );

    /**
     * Runs the rules against originalDetails, the new connector context and the request; a
     * reconnection is accepted only if all three agree with the original connection.
     */
    @Override
    public void reconnect(
            ConnectionHandler next,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ReconnectionRequest reconnectionRequest,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            String remoteIPAddress, ConnectionState connectionState,
            InternalClient reconnectionClient,
            ClientInfo originalDetails) {

        for (Rule rule : rules) {
            // Each rule logs its own reason at debug level, so this loop only needs the boolean
            // result.
            if (!rule.check(originalDetails, connectorContext, reconnectionRequest)) {
                // The rejection echoes the protocol version from the new request, not the original
                // one, so the reply uses the version the reconnecting client sent.
                connectionRejected(
                    ResponseCode.CONNECTION_PROTOCOL_ERROR,
                    reconnectionRequest.getProtocolVersion(),
                    handshake);
                // Returning here keeps the request from reaching the next handler once it has been
                // rejected.
                return;
            }
        }

        // The first argument is null, so the next handler is given no further handler to delegate
        // to.
        next.reconnect(
            null,
            handshake,
            connectorContext,
            reconnectionRequest,
            messageChannelFactory,
            remoteIPAddress,
            connectionState,
            reconnectionClient,
            originalDetails);
    }

    /**
     * A rule to check that a reconnection is valid.
     */
    private interface Rule {
        /**
         * @return true if the rule passes, false otherwise.
         */
        boolean check(
            ClientInfo originalDetails,
            ConnectorContext newConnectorContext,
            ReconnectionRequest reconnectionRequest);
    }

    /**
     * A validation rule that checks if the client type is different.
     */
    private static final class ClientTypeCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo originalDetails,
            ConnectorContext newConnectorContext,
            ReconnectionRequest reconnectionRequest) {
            // The original client type comes from the stored connection info, and the new one from
            // the connection type carried in the request; they are compared with equals.
            ClientType existingClientType =
                originalDetails.getConnectionInfo().getConnectionType().getClientType();
            ClientType newClientType = reconnectionRequest.getConnectionType().getClientType();

            if (!existingClientType.equals(newClientType)) {
                LOG.debug(
                    "Disallowing reconnect with changed client type {}, current client type is {}",
                    newClientType,
                    existingClientType);
                return false;
            }
            return true;
        }
    }

    /**
     * A validation rule that checks if the connector is different.
     */
    private static final class ConnectorCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo originalDetails,
            ConnectorContext newConnectorContext,
            ReconnectionRequest reconnectionRequest) {
            // The original connector name is read from the "$Connector" session property and cast
            // to String. It must be non-null, because equals is called on it below.
            String existingConnector = (String) originalDetails.getSessionProperties()
                .get("$Connector");
            // The new connector name is the configured name of the connector the reconnection
            // arrived on. For example, "A" stored against "B" here fails the rule.
            String newConnector = newConnectorContext.getConfiguration().getName();

            if (!existingConnector.equals(newConnector)) {
                LOG.debug(
                    "Disallowing reconnect with changed connector {}, current connector is {}",
                    newConnector,
                    existingConnector);
                return false;
            }
            return true;
        }
    }

    /**
     * A validation rule that checks if the protocol is different.
     */
    private static final class ProtocolCantChange implements Rule {
        @Override
        public boolean check(
            ClientInfo originalDetails,
            ConnectorContext newConnectorContext,
            ReconnectionRequest reconnectionRequest) {
            ProtocolVersion existingProtocolVersion =
                originalDetails.getConnectionInfo().getProtocolVersion();
            ProtocolVersion newProtocolVersion =
                reconnectionRequest.getProtocolVersion();

            // Unlike the other two rules, this one compares the protocol versions by reference,
            // not with equals.
            if (existingProtocolVersion != newProtocolVersion) {
                LOG.debug(
                    "Disallowing reconnect with changed protocol {}, current protocol is {}",
                    newProtocolVersion,
                    existingProtocolVersion);
                return false;
            }
            return true;
        }
    }
}
