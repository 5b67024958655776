package com.dortaria.diffusion.comms.connector;

/** Skeleton. */
public enum ConnectorStartConditionsReplicationConfiguration {
    ;
}
