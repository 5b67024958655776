/*
 * Entry processor that returns the client information of a replicated session without changing the
 * entry; marked ReadOnly so Hazelcast need not treat it as a write.
 */
package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Reads the client information of a replicated session; null if the
 * session is not in the map.
 */
@Immutable
public final class GetClientInfo implements EntryProcessor<SessionToken, SessionData, ClientInfo>, ReadOnly {

    private static final long serialVersionUID = 1L;

    @Override
    public ClientInfo process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        // An absent session gives null rather than an exception.
        return sessionData == null ? null : sessionData.getClientInfo();
    }

    @Override
    public EntryProcessor<SessionToken, SessionData, ClientInfo> getBackupProcessor() {
        // With no change made, backups have nothing to apply.
        return null;
    }
}
