package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a session event listener registration cannot be sent to a
 * cluster peer.
 */
public final class SessionEventRegistrationException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param connection the peer connection the registration was for
     * @param message the reason
     */
    public SessionEventRegistrationException(Object connection, String message) {
        super("Session event registration with " + connection + " failed: " + message);
    }
}
