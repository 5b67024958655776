package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The link over which a usage provider sends its snapshots.
 */
public interface UsageProviderLink {

    /**
     * Start the link.
     */
    void start();

    /**
     * Send a snapshot.
     *
     * @param snapshot the snapshot
     * @return completes when the snapshot has been accepted
     */
    CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot);

    /**
     * Send the last snapshot and close the link.
     *
     * @param snapshot the last snapshot
     * @return completes when the link has closed
     */
    CompletableFuture<Void> close(UsageSnapshot snapshot);
}
