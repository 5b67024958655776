/*
 * Runs the authentication step of a chain of connection handlers. First it rejects any request
 * that carries this server's own UUID. Otherwise it builds the session properties from the
 * fixed-property generator and the client-settable proposed properties, and attaches them to the
 * handshake. It then asks the authentication manager to decide through a callback. On allow, the
 * callback merges the result into that same map, records it in the connection state and hands
 * everything to the next handler. On deny, it rejects the handshake with AUTHENTICATION_FAILED.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * As part of the overall connection logic we handle the authentication here. Once we've authenticated correctly we
 * invoke the next stage in the logic chain.
 */
@Immutable
final class AuthenticateConnection extends AbstractConnectionHandler {

    private static final Logger LOG = I18nLogger.getLogger(AuthenticateConnection.class);

    private final AuthenticationManager authenticationManager;
    /**
     * Used only as the argument of the loopback log message.
     */
    private final String serverName;
    /**
     * Converted to a string once in the constructor and compared with equals against the request's
     * server UUID on every connect.
     */
    private final String serverUUID;
    private final FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator;


    /**
     * Constructor
     *
     * @param serverConfig the server configuration
     * @param authenticationManager for authentication
     * @param fixedSessionPropertiesGenerator fixed session properties generator
     */
    AuthenticateConnection(
            final InternalServerConfig serverConfig,
            final AuthenticationManager authenticationManager,
            final FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator) {
        this.authenticationManager = authenticationManager;
        this.serverName = serverConfig.getServerName();
        this.serverUUID = serverConfig.getServerUUID().toString();
        this.fixedSessionPropertiesGenerator = fixedSessionPropertiesGenerator;
    }

    @Override
    public void connect(
            final ConnectionHandler next,
            final InboundHandshake handshake,
            final ConnectorContext connectorContext,
            final ConnectionRequest connectionRequest,
            final MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
            final String remoteIPAddress,
            final ConnectionState connectionState) {

        // check for connection from current server
        if (serverUUID.equals(connectionRequest.getServerUUID())) {
            // A request carrying this server's UUID means the server is connecting to itself.
            LOG.error("REMOTE_SERVER_CONNECTION_FROM_CURRENT_SERVER", serverName);
            // The rejection is answered with the protocol version from the request. The return
            // skips property building and authentication entirely, so no callback is created for a
            // loopback request.
            connectionRejected(ResponseCode.LOOPBACK_DENIED, connectionRequest.getProtocolVersion(), handshake);
            return;
        }

        // This one map object is shared by three users: the handshake, the authentication manager
        // and the allow callback. The callback later writes the authentication result into it, so
        // it must stay mutable.
        final Map<String, String> sessionProperties =
                createSessionProperties(connectorContext, connectionRequest, remoteIPAddress, connectionState);

        // Add extra session properties to the initial handshake message
        handshake.putExtraSessionProperties(sessionProperties);

        // The callback captures the handler's arguments, so a decision made later still has the
        // handshake, connection state and next handler it needs to continue or reject.
        AuthenticationManager.Callback callback = new AuthenticationManager.Callback() {

            @Override
            public void allow(Map<String, String> result) {
                // The authenticator's result is merged into the map built before authentication,
                // and the merged map is stored as the authentication result. Changes the
                // authenticator makes are therefore visible through both the handshake's map and
                // the connection state.
                ServerPropertyUtils.updateSessionProperties(sessionProperties, result);
                connectionState.setAuthenticationResult(sessionProperties);
                // The following handler receives null as its own next handler, and it receives the
                // same handshake, request and state objects this step was given.
                next.connect(
                    null,
                    handshake,
                    connectorContext,
                    connectionRequest,
                    messageChannelFactory,
                    remoteIPAddress,
                    connectionState);
            }

            @Override
            public void deny() {
                // Denial is reported through the same rejection helper the loopback case uses,
                // with only the response code differing.
                AbstractConnectionHandler.connectionRejected(
                    ResponseCode.AUTHENTICATION_FAILED,
                    connectionRequest.getProtocolVersion(),
                    handshake);
            }
        };
        // The authenticator receives both the server-built properties and the client's raw
        // proposed properties. This lets it see values that were not in the client-settable set.
        authenticationManager.authenticate(
            connectionRequest.getPrincipal(),
            connectionRequest.getCredentials(),
            sessionProperties,
            connectionRequest.getProposedSessionProperties(),
            callback);
    }

    /**
     * Starts from the generator's fixed properties. It then overwrites only keys listed in
     * CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES that the client proposed with a non-null value. For
     * example, if the proposal holds a settable key K mapped to "x" plus an unlisted key Z, the
     * result keeps every generated entry except that K becomes "x", and Z is ignored.
     */
    private Map<String, String> createSessionProperties(
            ConnectorContext connectorContext,
            ConnectionRequest connectionRequest,
            String remoteIPAddress,
            ConnectionState connectionState) {
        final InternalConnectionType connectionType = connectionRequest.getConnectionType();
        final Map<String, String> sessionProperties = fixedSessionPropertiesGenerator.generate(
            connectionRequest.getPrincipal(),
                remoteIPAddress,
                connectionType.getClientType(),
                connectorContext.getConfiguration().getName(),
                connectionType.getTransportType(),
                connectionState.getGeoIpData());
        // The proposal is copied into a HashMap, and the lookups below run against that copy
        // rather than the request's own map.
        Map<String, String> proposedProperties = new HashMap<>(connectionRequest.getProposedSessionProperties());

        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES.forEach(k -> {
            String v = proposedProperties.get(k);
            if (v != null) {
                // The put works only if the map returned by the generator is mutable.
                sessionProperties.put(k, v);
            }
        });
        return sessionProperties;
    }
}
