package com.dortaria.diffusion.multiplexer.server;

/**
 * The part a topic added to a multiplexer plays in replication across the cluster.
 */
public enum Replicate {
    /** The topic is not replicated. */
    UNREPLICATED,
    /** This server is the topic's origin; its updates are replicated to the other servers. */
    ORIGIN,
    /** The topic is a replica of a topic whose origin is another server. */
    REPLICA,
    /** The topic is being recovered after a change of origin. */
    RECOVERING
}
