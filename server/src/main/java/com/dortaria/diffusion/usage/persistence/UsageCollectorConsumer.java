/*
 * Forwards each usage snapshot, serialized to a JSON string, to a UsageConsumer instead of writing
 * it to files. Both write overloads pass through notify, and a collected snapshot is first
 * unwrapped to its inner snapshot. Identity and lifecycle calls are accepted and ignored, so
 * writes are forwarded without start and continue after stop.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Passes usage snapshots, converted to JSON, to a usage consumer.
 **/
public class UsageCollectorConsumer implements UsageCollectorFileSystem {
    private static final Logger LOG =
        I18nLogger.getLogger(UsageCollectorConsumer.class);

    private final ObjectToJsonStringMapper theObjectToStringMapper;

    private final UsageConsumer theConsumer;

    /**
     * @param usageConsumer the consumer that is passed the JSON snapshots
     */
    public UsageCollectorConsumer(
        UsageConsumer usageConsumer) {
            // The public constructor uses the shared common JSON mapper.
            this(UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper(), usageConsumer);
    }

    private UsageCollectorConsumer(
        ObjectToJsonStringMapper objectToStringMapper,
        UsageConsumer usageConsumer) {
        theObjectToStringMapper = objectToStringMapper;
        theConsumer = usageConsumer;
    }

    @Override
    public void setInstanceIdentifier(String instanceIdentifier) {
    }

    @Override
    public void setInstanceStartTime(long instanceStartTime) {
    }

    @Override
    public void start() {
    }

    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot) {
        // Only the inner snapshot is serialized, not the collected wrapper around it.
        return notify(collectedUsageSnapshot.getCollectedUsageSnapshot());
    }

    @Override
    public CompletableFuture<Void> write(UsageSnapshot usageSnapshot) {
        return notify(usageSnapshot);
    }

    private CompletableFuture<Void> notify(final Object jsonObject) {
        // Mapping failures and exceptions the consumer throws synchronously reach the catch, but
        // if the future the consumer returns later fails, that future is passed back unchanged.
        try {
            return theConsumer.snapshot(theObjectToStringMapper.apply(jsonObject));
        }
        catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "USAGE_COLLECTOR_CONSUMER_CALL_FAILED",
                    theConsumer.getClass().getSimpleName(),
                    ex);
            }
            return CompletableFutures.failedFuture(ex);
        }
    }

    /**
     * There is nothing to release, and stop does not block later writes.
     */
    @Override
    public void stop() {
    }
}
