package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The topic routing of a session that a server opens to its usage collector.
 */
public interface UsageProviderTopicRouting {

    /**
     * Sends a usage snapshot to the collector.
     *
     * @param snapshot the snapshot
     * @return completes when the collector has the snapshot
     */
    CompletableFuture<?> sendSnapshot(UsageSnapshot snapshot);
}
