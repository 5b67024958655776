package com.dortaria.diffusion.clients.token;

/**
 * Generates new session tokens.
 */
public interface SessionTokenGenerator {

    /**
     * @return a new, unguessable token
     */
    SessionToken next();
}
