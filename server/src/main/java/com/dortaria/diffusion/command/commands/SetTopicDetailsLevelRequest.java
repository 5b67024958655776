package com.dortaria.diffusion.command.commands;

import net.jcip.annotations.Immutable;

/**
 * A request to set the level of topic details that a session receives for the topics of a selector.
 */
@Immutable
public final class SetTopicDetailsLevelRequest {

    private final String topicSelector;
    private final int level;

    /**
     * Constructor.
     *
     * @param topicSelector the topic selector
     * @param level the level
     */
    public SetTopicDetailsLevelRequest(String topicSelector, int level) {
        this.topicSelector = topicSelector;
        this.level = level;
    }

    /**
     * @return the topic selector
     */
    public String getTopicSelector() {
        return topicSelector;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "SetTopicDetailsLevelRequest[" + "topicSelector=" + topicSelector + ", " + "level=" + level + ']';
    }
}
