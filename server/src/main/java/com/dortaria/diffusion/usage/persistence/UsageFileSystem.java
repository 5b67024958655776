package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.CompletableFuture;

/**
 * Records usage snapshots.
 */
public interface UsageFileSystem extends Startable {

    /**
     * @param instanceIdentifier the identifier of this usage instance
     */
    void setInstanceIdentifier(String instanceIdentifier);

    /**
     * @param instanceStartTime the start time of this usage instance, in milliseconds
     */
    void setInstanceStartTime(long instanceStartTime);

    /**
     * Start recording.
     */
    void start();

    /**
     * Record a snapshot.
     *
     * @param usageSnapshot the snapshot
     * @return completes when the snapshot has been recorded
     */
    CompletableFuture<Void> write(UsageSnapshot usageSnapshot);

    /**
     * Stop recording.
     */
    void stop();
}
