/*
 * Sends each call on to two sinks that it builds itself: a consumer wrapper around the given
 * UsageConsumer, and usage files under the server's directories. The identifier and start time go
 * to both. Start and stop call the consumer first, then the files. Each write sends the snapshot
 * to both and returns one future that joins their two futures.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Passes a collector's usage snapshots to a consumer and records them in
 * usage files too.
 */
@ThreadSafe
public final class UsageCollectorConsumerAndFileSystem implements UsageCollectorFileSystem {

    private final UsageCollectorConsumer consumer;
    private final UsageCollectorFileSystemImpl fileSystem;

    /**
     * Constructor.
     *
     * @param usageConsumer the consumer
     * @param directories the server's directories
     */
    public UsageCollectorConsumerAndFileSystem(UsageConsumer usageConsumer, Directories directories) {
        this.consumer = new UsageCollectorConsumer(usageConsumer);
        this.fileSystem = new UsageCollectorFileSystemImpl(directories);
    }

    @Override
    public void setInstanceIdentifier(String instanceIdentifier) {
        consumer.setInstanceIdentifier(instanceIdentifier);
        fileSystem.setInstanceIdentifier(instanceIdentifier);
    }

    @Override
    public void setInstanceStartTime(long instanceStartTime) {
        consumer.setInstanceStartTime(instanceStartTime);
        fileSystem.setInstanceStartTime(instanceStartTime);
    }

    @Override
    public void start() {
        // If consumer.start throws, the file system is not started.
        consumer.start();
        fileSystem.start();
    }

    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot) {
        // Both writes begin before allOf; the joined future completes once both are done, and
        // completes exceptionally if either fails.
        return CompletableFuture.allOf(consumer.write(collectedUsageSnapshot), fileSystem.write(collectedUsageSnapshot));
    }

    @Override
    public CompletableFuture<Void> write(UsageSnapshot usageSnapshot) {
        return CompletableFuture.allOf(consumer.write(usageSnapshot), fileSystem.write(usageSnapshot));
    }

    @Override
    public void stop() {
        // If consumer.stop throws, the file system is not stopped.
        consumer.stop();
        fileSystem.stop();
    }
}
