package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Saves the usage snapshots that a collector collects.
 */
public interface CollectedUsageSnapshotService {

    /**
     * Save a collected snapshot.
     *
     * @param collectedUsageSnapshot the snapshot
     * @return completes when the snapshot has been saved
     */
    CompletableFuture<Void> saveCollectedUsageSnapshot(CollectedUsageSnapshot collectedUsageSnapshot);
}
