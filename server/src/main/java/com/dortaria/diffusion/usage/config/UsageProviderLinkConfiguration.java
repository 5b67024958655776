package com.dortaria.diffusion.usage.config;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The configuration of a usage provider's link to its collectors.
 */
public interface UsageProviderLinkConfiguration {

    /**
     * @return the collectors, in the order they are tried
     */
    List<UsageCollectorDetail> getCollectors();

    /**
     * @return the options of the connections to the collectors
     */
    UsageProviderConnectionOptions getConnectionOptions();

    /**
     * @return true if snapshots are logged rather than sent
     */
    boolean isDiagnostic();

    /**
     * @return how long the provider may run with no collector, in {@link #getGraceUnit()}
     */
    long getGraceInterval();

    /**
     * @return the unit of the grace interval
     */
    TimeUnit getGraceUnit();
}
