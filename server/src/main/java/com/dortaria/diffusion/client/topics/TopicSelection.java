package com.dortaria.diffusion.client.topics;

/**
 * A subscription or unsubscription of a session to the topics of a selector.
 */
public interface TopicSelection {

    /**
     * @return the selector
     */
    TopicSelector getSelector();

    /**
     * @return whether the topics are selected or deselected
     */
    Type getSelectionType();

    /**
     * Whether topics are selected or deselected.
     */
    enum Type {
        /** Subscribe. */
        SELECT,
        /** Unsubscribe. */
        DESELECT
    }
}
