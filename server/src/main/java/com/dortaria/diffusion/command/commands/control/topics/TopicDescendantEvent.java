package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Tells a topic notification listener of a change to a topic below the topics it selected.
 */
@Immutable
public final class TopicDescendantEvent {

    private final ConversationId conversationId;
    private final String path;
    private final TopicNotifications.TopicNotificationListener.NotificationType type;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id
     * @param path the path
     * @param type the type
     */
    public TopicDescendantEvent(ConversationId conversationId, String path, TopicNotifications.TopicNotificationListener.NotificationType type) {
        this.conversationId = conversationId;
        this.path = path;
        this.type = type;
    }

    /**
     * @return the conversation id
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the type
     */
    public TopicNotifications.TopicNotificationListener.NotificationType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TopicDescendantEvent[" + "conversationId=" + conversationId + ", " + "path=" + path + ", " + "type=" + type + ']';
    }
}
