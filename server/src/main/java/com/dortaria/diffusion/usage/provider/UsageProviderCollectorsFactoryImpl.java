/*
 * Builds one collector connection for each configured collector. All the connections share one
 * session factory, one provider thread, one listener and one snapshot cache. Each connection's
 * index is its position in the configured list, so the indexes a listener receives follow the
 * configuration's order.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.usage.config.UsageCollectorDetail;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Creates a connection to each configured collector.
 */
@Immutable
final class UsageProviderCollectorsFactoryImpl implements UsageProviderCollectorsFactory {

    private final UsageProviderLinkConfiguration configuration;
    private final SessionFactory sessionFactory;
    private final UsageProviderSnapshotCache cache;

    /**
     * Constructor.
     *
     * @param configuration the link configuration
     * @param sessionFactory the factory of the sessions to the collectors
     * @param cache the cache of snapshots to send
     */
    UsageProviderCollectorsFactoryImpl(
        UsageProviderLinkConfiguration configuration,
        SessionFactory sessionFactory,
        UsageProviderSnapshotCache cache) {
        this.configuration = configuration;
        this.sessionFactory = sessionFactory;
        this.cache = cache;
    }

    @Override
    public List<UsageProviderCollector> createCollectors(
        UsageProviderCollectorListener listener,
        UsageProviderThread providerThread) {
        final List<UsageCollectorDetail> details = configuration.getCollectors();
        // The list is presized to the number of configured collectors. An empty configuration
        // gives an empty list and creates no connections.
        final List<UsageProviderCollector> result = new ArrayList<>(details.size());
        for (int i = 0; i < details.size(); i++) {
            // Index i is the collector's position in the configuration, so the third configured
            // collector gets index 2.
            result.add(new UsageProviderCollectorImpl(i, details.get(i), sessionFactory, providerThread, listener, cache));
        }
        return result;
    }
}
