package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Where this instance's usage snapshots are saved.
 */
public interface UsageSnapshotRepository {

    /**
     * Save a snapshot.
     *
     * @param usageSnapshot the snapshot
     * @return completes when the snapshot has been saved
     */
    CompletableFuture<Void> save(UsageSnapshot usageSnapshot);
}
