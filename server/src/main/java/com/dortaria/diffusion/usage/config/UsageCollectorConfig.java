/*
 * Reads the usage snapshot frequency from the licence properties once, at construction, and splits
 * it into an interval and a time unit. The two getters then return those fixed values, so the
 * object never changes after it is built.
 */
package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.licence.agent.LicenceFeatureKey;
import com.dortaria.diffusion.utils.TimeUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Configuration for usage collector.
 *
 */
@Immutable
public final class UsageCollectorConfig implements UsagePeriodicConfig {

    private final long periodicInterval;
    private final TimeUnit periodicUnit;

    /**
     * Create the configuration.
     * @param properties from license.
     */
    public UsageCollectorConfig(Map<String, String> properties) {
        // The key is the name() of the licence feature constant, so the licence map must use those
        // enum names as keys. The parsed pair supplies both fields below.
        Pair<Long, TimeUnit> frequency = TimeUtils.parseTime(properties.get(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name()));
        periodicInterval = frequency.getFirst();
        periodicUnit = frequency.getSecond();
    }

    @Override
    public long getPeriodicInterval() {
        return periodicInterval;
    }

    @Override
    public TimeUnit getPeriodicUnit() {
        return periodicUnit;
    }

    @Override
    public String toString() {
        // Prints both fields, so logs show the snapshot frequency this collector config was built
        // with.
        return "UsageCollectorConfig{" +
            "periodicInterval=" + periodicInterval +
            ", periodicUnit=" + periodicUnit +
            '}';
    }
}
