package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The columns of the topic selections report of a multiplexer.
 */
public enum TopicSelectionsFields {
    /** The identity of the topic selections. */
    ID,
    /** The position of the selection. */
    INDEX,
    /** The topic selector. */
    TOPIC_SELECTOR,
    /** Whether the selection subscribes or unsubscribes. */
    SUBSCRIBE
}
