package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

/**
 * The details of a session lock: its name, the session that holds it, and its sequence.
 */
@Immutable
public final class SessionLockDetailsImpl implements ClientControl.SessionLockDetails {

    private final String lockName;
    private final SessionId sessionId;
    private final long sequence;

    /**
     * Constructor.
     *
     * @param lockName the lock's name
     * @param sessionId the session that holds the lock
     * @param sequence the lock's sequence
     */
    public SessionLockDetailsImpl(String lockName, SessionId sessionId, long sequence) {
        this.lockName = lockName;
        this.sessionId = sessionId;
        this.sequence = sequence;
    }

    @Override
    public String getLockName() {
        return lockName;
    }

    @Override
    public SessionId getSessionId() {
        return sessionId;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "SessionLockDetails[" + lockName + ", " + sessionId + ", " + sequence + ']';
    }
}
