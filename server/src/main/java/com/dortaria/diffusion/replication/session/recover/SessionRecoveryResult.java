package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

/**
 * Session template yielded by recovery.
 */
public interface SessionRecoveryResult {
    /**
     * @return {@code true} if the session is missing
     */
    boolean isSessionMissing();

    /**
     * @return the topic selections that will be active for this session
     */
    ScopedTopicSelections getSelections();
}
