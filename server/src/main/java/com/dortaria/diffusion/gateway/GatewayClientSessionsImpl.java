/*
 * Tracks connection state for each gateway client key as a GatewayClientDetails, created on the
 * first validate or register for a key and dropped when a closing session leaves the key with no
 * sessions. It is not thread safe, and GatewayServicesImpl calls it while holding its own monitor.
 * A closed session is mapped back to its key through its $GatewayType and $GatewayId session
 * properties.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Gateway client sessions implementation.
 *
 */
@NotThreadSafe
public class GatewayClientSessionsImpl implements GatewayClientSessions {

    /**
     * The client details.
     */
    private final Map<GatewayClientKey, GatewayClientDetails> theClientSessionDetails;

    /**
     * Constructor.
     */
    public GatewayClientSessionsImpl() {
        theClientSessionDetails = new HashMap<>();
    }

    @Override
    public GatewayValidationResponse validateClient(
        final SessionId sessionId,
        final GatewayClientKey clientKey,
        final ConfigurationMode configurationMode,
        final byte[] hash) {
        // Validation creates details for an unseen key, so the first session validated for a key
        // becomes its active session.
        final GatewayClientDetails clientDetails = theClientSessionDetails.computeIfAbsent(clientKey, k -> new GatewayClientDetails());
        return clientDetails.validate(sessionId, configurationMode, hash);
    }

    @Override
    public void registerClient(
        final GatewayClientKey clientKey,
        final InternalSessionId sessionId) {
        // Registration also creates details when no validation came first.
        final GatewayClientDetails clientDetails = theClientSessionDetails.computeIfAbsent(clientKey, k -> new GatewayClientDetails());
        clientDetails.register(sessionId);
    }

    @Override
    public boolean hasRegisteredClient(final GatewayClientKey clientKey) {
        // An unknown key counts as unregistered, and validating alone never sets the registered
        // flag.
        final GatewayClientDetails clientDetails = theClientSessionDetails.get(clientKey);
        return clientDetails != null && clientDetails.isRegistered();
    }

    @Override
    public final void clientClosed(final InternalClient client) {
        // The key is rebuilt from session properties, so it matches only if the session used that
        // same type and id when it validated or registered.
        final GatewayClientKey clientKey = getGatewayClientKey(client);
        GatewayClientDetails clientDetails = theClientSessionDetails.get(clientKey);
        // removeSession returns true once no sessions remain, and the details are then dropped.
        // Example: with A active and B passive, closing A clears the active id and returns false;
        // closing B then returns true and the key is removed.
        if (clientDetails != null && clientDetails.removeSession(client.getSessionId())) {
            removeClientDetails(clientKey);
        }
    }

    @Override
    public final GatewayClientDetails getClientDetails(final GatewayClientKey clientKey) {
        // Returns the live details object, or null for an unknown key.
        return theClientSessionDetails.get(clientKey);
    }

    /**
     * Remove client details.
     *
     * @param clientKey the client key
     */
    protected final void removeClientDetails(final GatewayClientKey clientKey) {
        theClientSessionDetails.remove(clientKey);
    }

    /**
     * @param client the client
     * @return the client key
     */
    private static GatewayClientKey getGatewayClientKey(final InternalClient client) {
        final SessionProperties sessionProperties = client.getSessionProperties();
        return new GatewayClientKey(
            sessionProperties.getProperty("$GatewayType"),
            sessionProperties.getProperty("$GatewayId"));
    }
}
