/*
 * Singleton result meaning recovery found no session, so its selections cannot be asked for.
 */
package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

import net.jcip.annotations.Immutable;

/**
 * Session template yielded by recovery because the session is missing.
 */
@Immutable
public enum SessionMissingResult implements SessionRecoveryResult {
    INSTANCE;

    @Override
    public boolean isSessionMissing() {
        return true;
    }

    @Override
    public ScopedTopicSelections getSelections() {
        // Callers must check isSessionMissing first; asking for selections here always fails.
        throw new IllegalStateException("The session is missing");
    }
}
