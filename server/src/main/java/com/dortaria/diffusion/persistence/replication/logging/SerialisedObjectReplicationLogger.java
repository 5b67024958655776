package com.dortaria.diffusion.persistence.replication.logging;

/**
 * SerialisedObjectReplicationLogger.
 */
public interface SerialisedObjectReplicationLogger {
}
