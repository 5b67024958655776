package com.dortaria.diffusion.usage.consumer;

import java.util.concurrent.CompletableFuture;

/**
 * Receives usage snapshots, as JSON text, in place of or as well as the
 * usage files.
 */
public interface UsageConsumer {

    /**
     * Receive a snapshot.
     *
     * @param json the snapshot as JSON text
     * @return completes when the snapshot has been consumed
     */
    CompletableFuture<Void> snapshot(String json);
}
