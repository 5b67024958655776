package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * The sessions of the gateway clients, by client key.
 */
public interface GatewayClientSessions {

    /**
     * @param sessionId the session of the client
     * @param clientKey the client key
     * @param configurationMode the client's configuration mode
     * @param hash the hash of the client's configuration
     * @return whether the client may run, and how
     */
    Gateway.GatewayValidationResponse validateClient(
        SessionId sessionId,
        GatewayClientKey clientKey,
        Gateway.ConfigurationMode configurationMode,
        byte[] hash);

    /**
     * @param clientKey the client key
     * @param sessionId the session that becomes the active client
     */
    void registerClient(GatewayClientKey clientKey, InternalSessionId sessionId);

    /**
     * @param clientKey a client key
     * @return whether a session is registered as the active client of the key
     */
    boolean hasRegisteredClient(GatewayClientKey clientKey);

    /**
     * @param client a closed session
     */
    void clientClosed(InternalClient client);

    /**
     * @param clientKey a client key
     * @return the sessions of the key, or {@code null}
     */
    GatewayClientDetails getClientDetails(GatewayClientKey clientKey);
}
