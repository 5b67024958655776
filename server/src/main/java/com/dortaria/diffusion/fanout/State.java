package com.dortaria.diffusion.fanout;

/**
 * The states of fan-out clients and links.
 */
enum State {
    /** Not connected. */
    CLOSED,
    /** Connecting. */
    STARTING,
    /** Connected. */
    STARTED,
    /** Closing. */
    CLOSING,
    /** Closed and about to start again. */
    RESTARTING,
    /** Failed to start and will not retry. */
    FAILED
}
