package com.dortaria.diffusion.usage.snapshot;

/**
 * Takes sample snapshots of the server's metrics.
 */
public interface SampleSnapshotCreator {

    /**
     * @return the snapshot taken as the server starts
     */
    SampleSnapshot createStartupSampleSnapshot();

    /**
     * @return a periodic snapshot
     */
    SampleSnapshot createPeriodicSampleSnapshot();

    /**
     * @return the snapshot taken as the server stops
     */
    SampleSnapshot createShutdownSampleSnapshot();
}
