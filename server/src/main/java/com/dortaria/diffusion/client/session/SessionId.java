package com.dortaria.diffusion.client.session;

/**
 * Identifies a session, unique across the servers of a cluster. Its string form names it in
 * session properties and can be parsed back.
 */
public interface SessionId {

    /**
     * @return the string form
     */
    @Override
    String toString();
}
