package com.dortaria.diffusion.clients.token;

/**
 * The secret that identifies a session to its client when it reconnects.
 * Tokens are compared by value.
 */
public interface SessionToken {

    /**
     * @return the bytes of the token
     */
    byte[] getBytes();

    /**
     * @return the token as text that can be given to a client, and parsed
     * back by {@code SessionTokenImpl.fromExternalString}
     */
    String toExternalString();
}
