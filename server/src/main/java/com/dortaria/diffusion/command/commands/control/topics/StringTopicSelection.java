package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * A topic selection of a session, with its selector as an expression.
 */
@Immutable
public final class StringTopicSelection {

    private final String selectorExpression;
    private final TopicSelection.Type type;

    /**
     * Constructor.
     *
     * @param selectorExpression the selector's expression
     * @param type whether the selection subscribes or unsubscribes
     */
    public StringTopicSelection(String selectorExpression, TopicSelection.Type type) {
        this.selectorExpression = selectorExpression;
        this.type = type;
    }

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param type whether the selection subscribes or unsubscribes
     */
    public StringTopicSelection(InternalTopicSelector selector, TopicSelection.Type type) {
        this(selector.getExpression(), type);
    }

    /**
     * @return the selector's expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /**
     * @return whether the selection subscribes or unsubscribes
     */
    public TopicSelection.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + selectorExpression;
    }
}
