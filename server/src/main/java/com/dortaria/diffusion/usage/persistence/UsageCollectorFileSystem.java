package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Records the usage snapshots of a collector and those it collects.
 */
public interface UsageCollectorFileSystem extends UsageFileSystem {

    /**
     * Record a collected snapshot.
     *
     * @param collectedUsageSnapshot the snapshot
     * @return completes when the snapshot has been recorded
     */
    CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot);
}
