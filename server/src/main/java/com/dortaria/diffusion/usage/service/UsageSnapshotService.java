package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Saves this instance's usage snapshots.
 */
public interface UsageSnapshotService {

    /**
     * Save a snapshot.
     *
     * @param usageSnapshot the snapshot
     * @return completes when the snapshot has been saved
     */
    CompletableFuture<Void> save(UsageSnapshot usageSnapshot);
}
