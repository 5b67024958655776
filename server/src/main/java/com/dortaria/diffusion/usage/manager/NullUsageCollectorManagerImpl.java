package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Null implementation of the {@link UsageCollectorManager usage collector manager}.
 */
@Immutable
public final class NullUsageCollectorManagerImpl implements UsageCollectorManager {

    /**
     * Constructor.
     */
    public NullUsageCollectorManagerImpl() {
        // do nothing
    }

    /**
     * Nothing is scheduled, so startUp and shutdown may be called any number of times in any
     * order.
     */
    @Override
    public void startUp() {
        // do nothing
    }

    @Override
    public void shutdown() {
        // do nothing
    }

    /**
     * The future is already complete, so a caller such as the command service finishes at once.
     * The snapshot is not stored.
     */
    @Override
    public CompletableFuture<Void> saveCollectedUsageSnapshot(UsageSnapshot usageSnapshot) {
        // do nothing
        return ConcurrencyUtilities.nullCompletedFuture();
    }

}
