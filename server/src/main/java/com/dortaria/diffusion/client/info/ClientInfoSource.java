package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;

/**
 * Finds what is kept of a client session by its token.
 */
public interface ClientInfoSource {

    /**
     * @param token a session token
     * @return what is kept of the session, or null if nothing is
     */
    ClientInfo getClientInfo(SessionToken token);
}
