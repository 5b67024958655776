package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link UsageManager} of a collector, which also saves the snapshots
 * that providers send it.
 */
public interface UsageCollectorManager extends UsageManager {

    /**
     * Save a snapshot that a provider has sent.
     *
     * @param usageSnapshot the snapshot
     * @return completes when the snapshot has been saved
     */
    CompletableFuture<Void> saveCollectedUsageSnapshot(UsageSnapshot usageSnapshot);
}
