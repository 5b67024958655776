package com.dortaria.diffusion.usage.snapshot;

/**
 * When a sample snapshot is taken.
 */
public enum SampleSnapshotType {
    /** As the server starts. */
    SNAPSHOT_START_UP,
    /** Periodically while the server runs. */
    SNAPSHOT_PERIODIC,
    /** As the server stops. */
    SNAPSHOT_SHUTDOWN
}
