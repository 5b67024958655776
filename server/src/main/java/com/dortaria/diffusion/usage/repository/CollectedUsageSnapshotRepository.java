package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Where a collector's collected usage snapshots are saved.
 */
public interface CollectedUsageSnapshotRepository {

    /**
     * Save a collected snapshot.
     *
     * @param collectedUsageSnapshot the snapshot
     * @return completes when the snapshot has been saved
     */
    CompletableFuture<Void> save(CollectedUsageSnapshot collectedUsageSnapshot);
}
