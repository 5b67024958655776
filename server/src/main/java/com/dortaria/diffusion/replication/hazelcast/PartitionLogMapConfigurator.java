package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;

import net.jcip.annotations.Immutable;

/**
 * Configures the map of partition logs, which entry processors update in place.
 */
@Immutable
public final class PartitionLogMapConfigurator implements HazelcastConfigurator {

    /**
     * The name of the map.
     */
    public static final String MAP_NAME = "df.hz.partitionlogs";

    @Override
    public void configureNode(Config config) {
        configureMap(config, MAP_NAME, mapConfig -> {
            // Entry processors work on the logs as objects, so they are not deserialised per call.
            mapConfig.setInMemoryFormat(InMemoryFormat.OBJECT);
        });
    }
}
