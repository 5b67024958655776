package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;

import java.util.Map;

/**
 * Authenticates a request of a session to change its principal.
 */
interface ChangePrincipalValidator {

    /**
     * Authenticates the new principal and, if it is accepted, changes the
     * identity of the session.
     *
     * @param result receives the outcome
     * @param client the session
     * @param principal the new principal
     * @param credentials the credentials of the new principal
     * @param proposedProperties session properties the client proposes
     */
    void validateChangePrincipal(
        ClientSession.ChangePrincipalResult result,
        ClientPackageInterface client,
        String principal,
        Credentials credentials,
        Map<String, String> proposedProperties);
}
