package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Facade of a collector (i.e. single destination) for usage providers.
 *
 */
public interface UsageProviderCollector {

    /**
     * Called when the provider receives a
     * {@link com.dortaria.diffusion.usage.snapshot.SampleSnapshot.SampleSnapshotType#OPEN} snapshot.
     */
    void openSession();

    /**
     * Called when the provider has attempted to connect but failed. Schedules a retry
     * after the given number of seconds.
     *
     * @param retrySeconds the number of seconds to wait.
     */
    void scheduleOpenSession(long retrySeconds);

    /**
     * Called on each time interval to trigger the sending of lost snapshots.
     */
    void sendAll();

    /**
     * Called when the provider link has switched to another destination.
     *
     * @param snapshot the {@link com.dortaria.diffusion.usage.snapshot.SampleSnapshot.SampleSnapshotType#CLOSE}
     * snapshot to send.
     *
     * @return a {@link CompletableFuture} used to signal when the snapshot has been sent.
     */
    CompletableFuture<Void> close(UsageSnapshot snapshot);
}
