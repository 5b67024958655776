package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to register a listener for session events.
 */
@Immutable
public final class SessionEventListenerRegistrationRequest {

    private final boolean clusterAware;
    private final String sessionFilter;
    private final Set<String> requestedProperties;
    private final long sessionStartTime;
    private final ConversationId conversationID;

    /**
     * Constructor.
     *
     * @param clusterAware the cluster aware
     * @param sessionFilter the session filter
     * @param requestedProperties the requested properties
     * @param sessionStartTime the session start time
     * @param conversationID the conversation i d
     */
    public SessionEventListenerRegistrationRequest(boolean clusterAware, String sessionFilter, Set<String> requestedProperties, long sessionStartTime, ConversationId conversationID) {
        this.clusterAware = clusterAware;
        this.sessionFilter = sessionFilter;
        this.requestedProperties = requestedProperties;
        this.sessionStartTime = sessionStartTime;
        this.conversationID = conversationID;
    }

    /**
     * @return the cluster aware
     */
    public boolean isClusterAware() {
        return clusterAware;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the requested properties
     */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }

    /**
     * @return the session start time
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * @return the conversation i d
     */
    public ConversationId getConversationID() {
        return conversationID;
    }

    @Override
    public String toString() {
        return "SessionEventListenerRegistrationRequest[" + "clusterAware=" + clusterAware + ", " + "sessionFilter=" + sessionFilter + ", " + "requestedProperties=" + requestedProperties + ", " + "sessionStartTime=" + sessionStartTime + ", " + "conversationID=" + conversationID + ']';
    }
}
