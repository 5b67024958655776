package com.dortaria.diffusion.client.session.reconnect;

/**
 * Decides when a session that lost its connection tries to reconnect.
 */
@FunctionalInterface
public interface ReconnectionStrategy {

    /**
     * Called when the session is to try to reconnect.
     *
     * @param reconnectionAttempt starts the attempt; to be run once, now or later
     */
    void performReconnection(Runnable reconnectionAttempt);
}
