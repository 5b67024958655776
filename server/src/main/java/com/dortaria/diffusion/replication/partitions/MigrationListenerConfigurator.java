/*
 * Registers the shared DelegatingMigrationListener in the node configuration, so Hazelcast calls
 * it from startup; that same instance must be the one PartitionMigrationWatcher sets itself on,
 * and events before then are dropped.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.hazelcast.config.Config;
import com.hazelcast.config.ListenerConfig;

import net.jcip.annotations.Immutable;

/**
 * Adds the {@link DelegatingMigrationListener} to the Hazelcast
 * configuration.
 */
@Immutable
public final class MigrationListenerConfigurator implements HazelcastConfigurator {

    private final DelegatingMigrationListener listener;

    /**
     * Constructor.
     *
     * @param listener the listener
     */
    public MigrationListenerConfigurator(DelegatingMigrationListener listener) {
        this.listener = listener;
    }

    @Override
    public void configureNode(Config config) {
        config.addListenerConfig(new ListenerConfig(listener));
    }
}
