package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.clients.ClientCloseReason;

import java.util.Map;

/**
 * Manages lifecycles of {@link RestClient}s, such as authentication, session identification, session token
 * validation and managing session time out.
 */
public interface RestClientManager {
    /**
     * Authenticates a REST client with provided principal, password, remote IP Address and session properties.
     * If successful, this method creates a REST client for the session.
     *
     * @param principal the principal, may be null.
     * @param password the password, may be null.
     * @param remoteIPAddress ip address of the client.
     * @param userSessionProperties user defined session properties.
     * @return RestClient associated with the newly authenticated session.
     * @throws AuthenticationException if authentication fails.
     */
    RestClient authenticate(
        String principal,
        String password,
        String remoteIPAddress,
        Map<String, String> userSessionProperties);

    /**
     * Verifies a session token ensuring the token is known by the client manager.
     *
     * @param sessionToken token to identify the session.
     * @throws IllegalArgumentException if sessionToken is unknown or timed out.
     */
    void verify(String sessionToken);

    /**
     * Invalidates (ends) a REST Client so that no further requests can be processed for that session.
     * No operation if sessionToken does not exist.
     *
     * @param sessionToken the session token of an existing REST Client.
     */
    void invalidate(String sessionToken);

    /**
     * Looks up the REST Client for the supplied session token if it is known by the manager.
     * @param sessionToken the session token.
     * @return RestClient associated with the sessionToken or null if sessionToken is unknown.
     */
    RestClient get(String sessionToken);

    /**
     * Closes a REST client.
     *
     * @param restClient the REST client.
     * @param closeReason the close reason
     */
    void closeRestClient(RestClient restClient, ClientCloseReason closeReason);
}
