/*
 * Checks an incoming connection request and authenticates it before it continues along the handler
 * chain. connect first refuses a request that carries this server's own UUID. It then builds
 * session properties from server-generated fixed values, letting the client override a permitted
 * set of them, attaches these to the handshake and asks the AuthenticationManager to check the
 * principal and credentials. The manager answers through a callback: allow merges the returned
 * properties, stores them in the ConnectionState and calls the next handler, while deny rejects
 * with AUTHENTICATION_FAILED. The next handler is called only from inside allow, so the chain
 * continues only once the manager has approved.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link ConnectionHandler} that performs authentication.
 */
@Immutable
final class AuthenticateConnection extends AbstractConnectionHandler {

    private static final Logger LOG = I18nLogger.getLogger(AuthenticateConnection.class);

    private final AuthenticationManager authenticationManager;
    private final String serverName;
    /**
     * Held as the string form of the configured UUID so the loopback check can compare it with the
     * request's server UUID using equals.
     */
    private final String serverUUID;
    private final FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator;

    /**
     * Constructor.
     */
    AuthenticateConnection(
        InternalServerConfig serverConfig,
        AuthenticationManager authenticationManager,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator) {

        this.authenticationManager = authenticationManager;
        this.serverName = serverConfig.getServerName();
        this.serverUUID = serverConfig.getServerUUID().toString();
        this.fixedSessionPropertiesGenerator = fixedSessionPropertiesGenerator;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void connect(
        final ConnectionHandler next,
        final ConnectorContext connectorContext,
        final ConnectionContext connectionContext,
        final ConnectionRequest connectionRequest,
        final ConnectionState connectionState) {

        // Taken once so the loopback rejection and the deny callback both answer on the same
        // handshake.
        final InboundHandshake handshake = connectionContext.handshake();

        // Check if we got a connection attempt from ourselves before
        // checking any credentials
        if (serverUUID.equals(connectionRequest.getServerUUID())) {
            // A request whose server UUID equals this server's comes from this server itself; it
            // is refused with LOOPBACK_DENIED before any credentials are examined, and the return
            // stops the chain.
            LOG.error("REMOTE_SERVER_CONNECTION_FROM_CURRENT_SERVER", serverName);
            connectionRejected(ResponseCode.LOOPBACK_DENIED, connectionRequest.getProtocolVersion(), handshake);

            return;
        }

        // Built before authentication so the authenticator receives the fixed properties as input
        // alongside the client's proposals.
        final Map<String, String> sessionProperties = createSessionProperties(
            connectorContext,
            connectionRequest,
            connectionContext,
            connectionState);

        // Attaches the generated properties to the handshake before the authentication outcome is
        // known.
        connectionContext.handshake().putExtraSessionProperties(sessionProperties);

        final AuthenticationManager.Callback callback =
            new AuthenticationManager.Callback() {
                @Override
                public void allow(Map<String, String> result) {
                    // Merges the authenticator's returned map into the generated properties, then
                    // records the merged map in connectionState before the next handler runs, so
                    // later handlers can read the authenticated properties from it.
                    ServerPropertyUtils.updateSessionProperties(sessionProperties, result);
                    connectionState.setAuthenticationResult(sessionProperties);
                    // Forwarding happens only here, after a successful authentication; null is
                    // passed as the next handler's own next argument, as in
                    // AbstractConnectionHandler.
                    next.connect(
                        null,
                        connectorContext,
                        connectionContext,
                        connectionRequest,
                        connectionState);
                }

                @Override
                public void deny() {
                    // A denial only sends the rejection response; the next handler is never
                    // called.
                    connectionRejected(
                        ResponseCode.AUTHENTICATION_FAILED,
                        connectionRequest.getProtocolVersion(),
                        handshake);
                }
            };

        // Copied so that removing "$Environment" leaves the request's own map untouched; the
        // authenticator sees the client's proposals without that key.
        final Map<String, String> proposedProperties = new HashMap<>(connectionRequest.getProposedSessionProperties());
        proposedProperties.remove("$Environment");

        // The fixed properties and the client's proposals go in as separate maps; the outcome
        // arrives only through the callback's allow or deny.
        authenticationManager.authenticate(
            connectionRequest.getPrincipal(),
            connectionRequest.getCredentials(),
            sessionProperties,
            proposedProperties,
            callback);
    }

    /**
     * Example: if the client proposes "x" for a key in CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES,
     * the result holds "x" under that key in place of the generated value; proposals for keys
     * outside that set are ignored here.
     */
    private Map<String, String> createSessionProperties(
        final ConnectorContext connectorContext,
        final ConnectionRequest connectionRequest,
        final ConnectionContext connectionContext,
        final ConnectionState connectionState) {

        // The connection type supplies both the client type and the transport type passed to the
        // generator.
        final InternalConnectionType connectionType = connectionRequest.getConnectionType();

        // Fixed values come from the principal, session id, remote address, client and transport
        // type, the connector's configured name and any geo-IP data held in the connection state.
        final Map<String, String> sessionProperties = fixedSessionPropertiesGenerator.generate(
            connectionRequest.getPrincipal(),
            connectionContext.sessionId(),
            connectionContext.remoteIpAddress(),
            connectionType.getClientType(),
            connectorContext.getConfiguration().getName(),
            connectionType.getTransportType(),
            connectionState.getGeoIpData());

        // Allow some client settable properties to override the fixed ones
        final Map<String, String> proposedSessionProperties = new HashMap<>(
            connectionRequest.getProposedSessionProperties());

        // Only keys in the client-settable set are looked up; a missing proposal yields null and
        // keeps the generated value, so a client can replace but never remove a fixed property.
        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES
            .forEach(k -> {
                String v = proposedSessionProperties.get(k);
                if (null != v) {
                    sessionProperties.put(k, v);
                }
            });

        // The generator's map is returned, modified in place by any client overrides.
        return sessionProperties;
    }
}
