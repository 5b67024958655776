package com.dortaria.diffusion.command.commands;

import net.jcip.annotations.Immutable;

/**
 * A request of a session to subscribe to, or unsubscribe from, the topics of a selector within a scope.
 */
@Immutable
public final class TopicSelectionRequest {

    private final String topicSelector;
    private final String scope;

    /**
     * Constructor.
     *
     * @param topicSelector the topic selector
     * @param scope the scope
     */
    public TopicSelectionRequest(String topicSelector, String scope) {
        this.topicSelector = topicSelector;
        this.scope = scope;
    }

    /**
     * @return the topic selector
     */
    public String getTopicSelector() {
        return topicSelector;
    }

    /**
     * @return the scope
     */
    public String getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "TopicSelectionRequest[" + "topicSelector=" + topicSelector + ", " + "scope=" + scope + ']';
    }
}
