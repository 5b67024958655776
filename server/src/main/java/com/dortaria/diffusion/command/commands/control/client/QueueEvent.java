package com.dortaria.diffusion.command.commands.control.client;

/**
 * A change in the size of a session's queue that a control session is told of.
 */
public enum QueueEvent {
    /** The queue grew past its upper threshold. */
    UPPER_THRESHOLD_CROSSED,
    /** The queue shrank past its lower threshold. */
    LOWER_THRESHOLD_CROSSED
}
