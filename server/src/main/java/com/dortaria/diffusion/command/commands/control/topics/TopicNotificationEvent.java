package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Tells a topic notification listener of a change to a topic it selected.
 */
@Immutable
public final class TopicNotificationEvent {

    private final ConversationId conversationId;
    private final String path;
    private final TopicNotifications.TopicNotificationListener.NotificationType type;
    private final TopicSpecification specification;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id
     * @param path the path
     * @param type the type
     * @param specification the specification
     */
    public TopicNotificationEvent(ConversationId conversationId, String path, TopicNotifications.TopicNotificationListener.NotificationType type, TopicSpecification specification) {
        this.conversationId = conversationId;
        this.path = path;
        this.type = type;
        this.specification = specification;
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

    /**
     * @return the specification
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    @Override
    public String toString() {
        return "TopicNotificationEvent[" + "conversationId=" + conversationId + ", " + "path=" + path + ", " + "type=" + type + ", " + "specification=" + specification + ']';
    }
}
