package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * Generates the identifiers of the sessions of this server.
 */
public interface SessionIdGenerator {

    /**
     * @return a new session identifier, unique within the cluster
     */
    InternalSessionId next();

    /**
     * @return the server instance part shared by every identifier this
     * generator creates
     */
    long getServerInstance();
}
