package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The answer of a server to a {@link MQTTSessionNotification}: its sessions with the same client
 * id that could not be taken over.
 */
@Immutable
public final class MQTTSessionTakeOverResult {

    private final List<InternalSessionId> theConflictingSessions;

    /**
     * Constructor.
     *
     * @param conflictingSessions the sessions not taken over, copied
     */
    public MQTTSessionTakeOverResult(List<? extends InternalSessionId> conflictingSessions) {
        theConflictingSessions = List.copyOf(conflictingSessions);
    }

    /**
     * @return the sessions not taken over
     */
    public List<InternalSessionId> getConflictingSessions() {
        return theConflictingSessions;
    }

    @Override
    public String toString() {
        return "MQTTSessionTakeOverResult" + theConflictingSessions;
    }
}
