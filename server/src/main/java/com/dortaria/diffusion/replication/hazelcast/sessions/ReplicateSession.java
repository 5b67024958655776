package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Stores the data of a session in the replicated sessions map, replacing
 * any earlier data.
 */
@Immutable
public final class ReplicateSession implements EntryProcessor<SessionToken, SessionData, Void> {

    private static final long serialVersionUID = 1L;

    private final SessionData sessionData;

    /**
     * Constructor.
     *
     * @param sessionData the data of the session
     */
    public ReplicateSession(SessionData sessionData) {
        this.sessionData = Objects.requireNonNull(sessionData);
    }

    @Override
    public Void process(Map.Entry<SessionToken, SessionData> entry) {
        entry.setValue(sessionData);
        return null;
    }

    /**
     * @return the data of the session
     */
    public SessionData getSessionData() {
        return sessionData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReplicateSession && sessionData.equals(((ReplicateSession) o).sessionData);
    }

    @Override
    public int hashCode() {
        return sessionData.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + sessionData + ']';
    }
}
