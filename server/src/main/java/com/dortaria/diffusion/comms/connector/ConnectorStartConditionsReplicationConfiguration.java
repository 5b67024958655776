package com.dortaria.diffusion.comms.connector;

/**
 * Which replication is on, which decides the start conditions a connector waits for.
 */
public enum ConnectorStartConditionsReplicationConfiguration {
    /** No replication: replication start conditions are ignored. */
    NO_REPLICATION,
    /** Only configuration is replicated: the replicated topics condition is ignored. */
    CONFIGURATION_REPLICATION,
    /** Topics are replicated too: all start conditions apply. */
    TOPIC_REPLICATTION
}
