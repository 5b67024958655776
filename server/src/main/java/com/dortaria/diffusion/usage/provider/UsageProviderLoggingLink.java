/*
 * Writes each snapshot, including the final one passed to close, as a JSON string to the info log
 * and reports success immediately. Nothing is sent anywhere, and start and close hold no
 * resources.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link that logs snapshots.
 */
public class UsageProviderLoggingLink implements UsageProviderLink {
    private static final Logger LOG =
        LoggerFactory.getLogger(UsageProviderLoggingLink.class);

    @Override
    public void start() {
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        log(snapshot);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        log(snapshot);
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    private static void log(Object jsonObject) {
        // The JSON conversion runs only when info logging is enabled.
        if (LOG.isInfoEnabled()) {
            LOG.info(
                "{}\n",
                UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper().apply(jsonObject));
        }
    }
}
