package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;

import net.jcip.annotations.Immutable;

/**
 * Configures the map of replicated sessions.
 */
@Immutable
public final class SessionsMapConfigurator implements HazelcastConfigurator {

    /**
     * The name of the map.
     */
    public static final String MAP_NAME = "df.hz.c";

    @Override
    public void configureNode(Config config) {
        configureMap(config, MAP_NAME, mapConfig -> {
            // Sessions are read when they fail over, so each copy is kept as an object.
            mapConfig.setInMemoryFormat(InMemoryFormat.OBJECT);
        });
    }
}
