package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.hazelcast.map.EntryProcessor;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Applies changed session properties to a replicated session. A property
 * whose value is null or empty is removed. Returns false if the session is
 * not in the map.
 */
@Immutable
public final class UpdateSessionProperties implements EntryProcessor<SessionToken, SessionData, Boolean> {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> properties;

    /**
     * Constructor.
     *
     * @param properties the changed properties
     */
    public UpdateSessionProperties(Map<String, String> properties) {
        this.properties = new HashMap<>(properties);
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        if (sessionData == null) {
            return false;
        }
        final ClientInfo old = sessionData.getClientInfo();
        final Map<String, String> merged = new HashMap<>(old.getSessionProperties());
        properties.forEach((key, value) -> {
            if (value == null || value.isEmpty()) {
                merged.remove(key);
            }
            else {
                merged.put(key, value);
            }
        });
        sessionData.setClientInfo(new ClientInfo(old.getSessionToken(), old.getConnectionInfo(), merged));
        entry.setValue(sessionData);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
