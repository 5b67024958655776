package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * A link that sends snapshots to the collectors and passes them to a
 * consumer as well.
 */
@ThreadSafe
final class UsageProviderCollectorWithConsumerLink extends UsageProviderCollectorLink {

    private final UsageProviderConsumerLink consumerLink;

    /**
     * Constructor.
     *
     * @param collectorsFactory creates the connections to the collectors
     * @param cache the cache of snapshots to send
     * @param graceChecker warns when there is no collector for too long
     * @param backoffPolicy the retry policy
     * @param consumerLink the link to the consumer
     */
    UsageProviderCollectorWithConsumerLink(
        UsageProviderCollectorsFactory collectorsFactory,
        UsageProviderSnapshotCache cache,
        UsageProviderGraceChecker graceChecker,
        UsageProviderBackoffPolicy backoffPolicy,
        UsageProviderConsumerLink consumerLink) {
        super(collectorsFactory, cache, graceChecker, backoffPolicy);
        this.consumerLink = consumerLink;
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        return CompletableFuture.allOf(super.sendSnapshot(snapshot), consumerLink.sendSnapshot(snapshot));
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        return CompletableFuture.allOf(super.close(snapshot), consumerLink.close(snapshot));
    }
}
