package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Removes a replicated session if it is assigned to a server, so that a
 * session which has failed over to another server is kept. Returns whether
 * the session was removed.
 */
@Immutable
public final class RemoveIfAssignedToServer implements EntryProcessor<SessionToken, SessionData, Boolean> {

    private static final long serialVersionUID = 1L;

    private final String serverUuid;

    /**
     * Constructor.
     *
     * @param member the server
     */
    public RemoveIfAssignedToServer(ClusterMember member) {
        this.serverUuid = member.getUuid();
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        if (sessionData != null && sessionData.isAssignedTo(serverUuid)) {
            entry.setValue(null);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + serverUuid + ']';
    }
}
