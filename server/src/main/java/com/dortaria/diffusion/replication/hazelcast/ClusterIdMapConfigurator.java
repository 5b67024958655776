package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;

import net.jcip.annotations.Immutable;

/**
 * Configures Hazelcast with an IMap for storing the Diffusion cluster ID.
 *
 */
@Immutable
public final class ClusterIdMapConfigurator implements HazelcastConfigurator {

    /**
     * The name of the IMap used to store the cluster ID.
     */
    public static final String CLUSTER_ID_MAP = "df.hz.cluster_id";

    /**
     * The key under which the ID is stored.
     */
    public static final String CLUSTER_ID_KEY = "id";

    @Override
    public void configureNode(Config config) {
        // The map name must match the one ClusterIdBootstrap reads. No per-map settings are added
        // here.
        configureMap(config, CLUSTER_ID_MAP, mapConfig -> {
            // No special configuration required
        });
    }
}
