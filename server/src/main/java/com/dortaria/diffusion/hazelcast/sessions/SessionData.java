package com.dortaria.diffusion.hazelcast.sessions;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.NotThreadSafe;

/**
 * Data for a session. The session data consists of the {@link ClientInfo} for
 * the session and the {@link #getAssignedServer() server UUID} that the
 * session is assigned to.
 */
@NotThreadSafe
public final class SessionData {

    /** Provided information about the client connection for the session. */
    private ClientInfo clientInfo;

    /** The UUID of the server that the session is assigned to. */
    private String serverUuid;

    /** The current selections for the session. */
    private final ScopedTopicSelections selections;

    /**
     * The main constructor.
     *
     * @param clientInfo provided information about the client connection for
     * the session.
     * @param serverUuid the destination UUID.
     */
    public SessionData(ClientInfo clientInfo, String serverUuid) {
        // A new session starts with no selections rather than null, so addSelection always has a
        // value to extend.
        this.clientInfo = clientInfo;
        this.serverUuid = serverUuid;
        this.selections = new ScopedTopicSelections();
    }

    /**
     * Construct with existing selections.
     *
     * @param clientInfo provided information about the client connection for
     * the session.
     * @param serverUuid UUID for the current server.
     * @param selections selections for the current session.
     */
    public SessionData(
        ClientInfo clientInfo,
        String serverUuid,
        ScopedTopicSelections selections) {
        this.clientInfo = clientInfo;
        this.serverUuid = serverUuid;
        this.selections = selections;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo newClientInfo) {
        clientInfo = newClientInfo;
    }

    /**
     * Assign session to the specified server UUID.
     */
    public void assign(String newServerUUid) {
        serverUuid = newServerUUid;
    }

    /**
     * Is the session assigned to the specified server UUID?.
     *
     * @param currentServerUUid to test assignment against.
     */
    public boolean isAssignedTo(String currentServerUUid) {
        // The stored UUID must be non-null or this throws a NullPointerException; a null argument
        // returns false.
        return serverUuid.equals(currentServerUUid);
    }

    /**
     * Get the server that this session is assigned to.
     */
    public String getAssignedServer() {
        return serverUuid;
    }

    /**
     * Add the specified selection to a scope of this session.
     */
    public void addSelection(
        String scope,
        InternalTopicSelector selector,
        TopicSelection.Type type) {
        selections.put(scope, selector, type);
    }

    /**
     * Remove the specified selector from all the scopes of this session.
     */
    public void removeSelectionFromAllScopes(InternalTopicSelector selector) {
        selections.removeFromAllScopes(selector);
    }

    /**
     * Get the selections that the session has made.
     */
    public ScopedTopicSelections getSelections() {
        return selections;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }

        SessionData other = (SessionData) o;
        // All three fields must be non-null, since each is dereferenced here.
        return clientInfo.equals(other.clientInfo) &&
            serverUuid.equals(other.serverUuid) &&
            selections.equals(other.selections);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike. The class is
        // mutable, so assign, setClientInfo or addSelection change the hash of an instance already
        // used as a key.
        int hash = clientInfo.hashCode();
        hash = hash * 31 + selections.hashCode();
        return hash * 31 + serverUuid.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the client info, not the server UUID or the selections.
        return String.format("%s[%s]", getClass().getSimpleName(), clientInfo);
    }
}
