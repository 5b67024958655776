package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request to select, or deselect, the topics that a topic notification listener is told of.
 */
@Immutable
public final class TopicNotificationSelection {

    private final ConversationId conversationId;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id
     * @param selectorExpression the selector expression
     */
    public TopicNotificationSelection(ConversationId conversationId, String selectorExpression) {
        this.conversationId = conversationId;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the conversation id
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public String toString() {
        return "TopicNotificationSelection[" + "conversationId=" + conversationId + ", " + "selectorExpression=" + selectorExpression + ']';
    }
}
