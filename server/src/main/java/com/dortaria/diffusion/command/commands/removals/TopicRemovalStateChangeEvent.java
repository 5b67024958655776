package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * Tells a server that the removal condition of a topic it replicates became satisfied, or unsatisfied.
 */
@Immutable
public final class TopicRemovalStateChangeEvent {

    private final int topicId;
    private final boolean satisfied;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param satisfied the satisfied
     */
    public TopicRemovalStateChangeEvent(int topicId, boolean satisfied) {
        this.topicId = topicId;
        this.satisfied = satisfied;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the satisfied
     */
    public boolean isSatisfied() {
        return satisfied;
    }

    @Override
    public String toString() {
        return "TopicRemovalStateChangeEvent[" + "topicId=" + topicId + ", " + "satisfied=" + satisfied + ']';
    }
}
