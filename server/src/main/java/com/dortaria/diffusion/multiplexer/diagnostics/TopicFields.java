package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The columns of the topics report of a multiplexer.
 */
public enum TopicFields {
    /** The topic identifier. */
    ID,
    /** The topic path. */
    PATH,
    /** The topic type. */
    TYPE,
    /** The size of the topic's value. */
    SIZE
}
