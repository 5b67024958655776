package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import net.jcip.annotations.Immutable;

/**
 * The details of a session lock, or none if the lock is not held.
 */
@Immutable
public final class GetSessionLockResult {

    /**
     * The result for a lock that is not held.
     */
    public static final GetSessionLockResult NONE = new GetSessionLockResult(null);

    private final ClientControl.SessionLockDetails details;

    /**
     * Constructor.
     *
     * @param details the lock's details, or null if it is not held
     */
    public GetSessionLockResult(ClientControl.SessionLockDetails details) {
        this.details = details;
    }

    /**
     * @return the lock's details, or null if it is not held
     */
    public ClientControl.SessionLockDetails getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "GetSessionLockResult[" + details + ']';
    }
}
