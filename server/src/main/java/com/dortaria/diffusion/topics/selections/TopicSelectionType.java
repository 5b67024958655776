package com.dortaria.diffusion.topics.selections;

/**
 * Whether a topic selection adds to or removes from the topics a session selects.
 */
public enum TopicSelectionType {
    /** The selector adds topics. */
    ADD,
    /** The selector removes topics. */
    REMOVE
}
