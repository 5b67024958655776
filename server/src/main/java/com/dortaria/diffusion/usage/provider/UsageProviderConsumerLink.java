/*
 * Passes each snapshot, converted to a JSON string, to a consumer and returns the consumer's own
 * future. close sends the final snapshot the same way and has nothing else to release.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Sends usage snapshots to a local consumer.
 */
final class UsageProviderConsumerLink implements UsageProviderLink {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderConsumerLink.class);

    private final UsageConsumer theConsumer;

    UsageProviderConsumerLink(UsageConsumer consumer) {
        theConsumer = consumer;
    }

    @Override
    public void start() {
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    /**
     * Any exception from the conversion or from the consumer call is logged and returned as a
     * failed future instead of being thrown.
     */
    private CompletableFuture<Void> notify(Object jsonObject) {
        try {
            return theConsumer.snapshot(
                UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper().apply(jsonObject));
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "USAGE_PROVIDER_CONSUMER_CALL_FAILED",
                    theConsumer.getClass().getSimpleName(),
                    ex);
            }
            return CompletableFutures.failedFuture(ex);
        }
    }
}
