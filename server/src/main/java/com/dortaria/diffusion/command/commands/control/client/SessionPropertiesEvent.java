package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * An event of a session that a session event listener is told of: the session opened, its
 * properties were updated, or it closed.
 */
@ThreadSafe
public final class SessionPropertiesEvent implements ContextInjectable<ConversationId> {

    /**
     * The kinds of event.
     */
    public enum Type {
        /** The session opened. */
        OPEN,
        /** The session's properties or state changed. */
        UPDATE,
        /** The session closed. */
        CLOSE
    }

    private final Type type;
    private final InternalSessionId sessionId;
    private final ClientControl.SessionPropertiesStream.EventType updateType;
    private final ClientControl.CloseReason closeReason;
    private final Map<String, String> oldProperties;
    private final Map<String, String> newProperties;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param type the kind of event
     * @param sessionId the session
     * @param updateType the kind of update, for an update event, otherwise null
     * @param closeReason why the session closed, for a close event, otherwise null
     * @param oldProperties the properties before the event
     * @param newProperties the properties after the event
     */
    public SessionPropertiesEvent(
        Type type,
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType updateType,
        ClientControl.CloseReason closeReason,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        this.type = type;
        this.sessionId = sessionId;
        this.updateType = updateType;
        this.closeReason = closeReason;
        this.oldProperties = Collections.unmodifiableMap(oldProperties);
        this.newProperties = Collections.unmodifiableMap(newProperties);
    }

    /**
     * @param sessionId the session
     * @param properties the session's properties
     * @return the event of a session that opened
     */
    public static SessionPropertiesEvent createOpenEvent(InternalSessionId sessionId, Map<String, String> properties) {
        return new SessionPropertiesEvent(Type.OPEN, sessionId, null, null, Collections.emptyMap(), properties);
    }

    /**
     * @param sessionId the session
     * @param updateType the kind of update
     * @param oldProperties the properties before the update
     * @param newProperties the properties after the update
     * @return the event of a session that was updated
     */
    public static SessionPropertiesEvent createUpdateEvent(
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType updateType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        return new SessionPropertiesEvent(Type.UPDATE, sessionId, updateType, null, oldProperties, newProperties);
    }

    /**
     * @param sessionId the session
     * @param closeReason why the session closed
     * @param properties the session's properties when it closed
     * @return the event of a session that closed
     */
    public static SessionPropertiesEvent createCloseEvent(
        InternalSessionId sessionId,
        ClientControl.CloseReason closeReason,
        Map<String, String> properties) {
        return new SessionPropertiesEvent(Type.CLOSE, sessionId, null, closeReason, properties, Collections.emptyMap());
    }

    /**
     * @return the kind of event
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the session
     */
    public InternalSessionId sessionId() {
        return sessionId;
    }

    /**
     * @return the kind of update, or null if this is not an update event
     */
    public ClientControl.SessionPropertiesStream.EventType getUpdateType() {
        return updateType;
    }

    /**
     * @return why the session closed, or null if this is not a close event
     */
    public ClientControl.CloseReason closeReason() {
        return closeReason;
    }

    /**
     * @return the properties before the event
     */
    public Map<String, String> getOldProperties() {
        return oldProperties;
    }

    /**
     * @return the properties after the event
     */
    public Map<String, String> getNewProperties() {
        return newProperties;
    }

    @Override
    public void setContext(ConversationId context) {
        this.context = context;
    }

    /**
     * @return the listener's conversation, or null if none has been injected
     */
    public ConversationId getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "SessionPropertiesEvent[" + type + ' ' + sessionId +
            (updateType != null ? " " + updateType : "") + (closeReason != null ? " " + closeReason : "") +
            ' ' + oldProperties + " -> " + newProperties + ']';
    }
}
