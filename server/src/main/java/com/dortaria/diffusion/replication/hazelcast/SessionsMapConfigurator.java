package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;

import net.jcip.annotations.Immutable;

/**
 * Configures the map of replicated sessions, {@link HzSessionReplicationService#CLIENTS}.
 */
@Immutable
public final class SessionsMapConfigurator implements HazelcastConfigurator {

    @Override
    public void configureNode(Config config) {
        configureMap(config, HzSessionReplicationService.CLIENTS, mapConfig -> {
            // Sessions are read when they fail over, so each copy is kept as an object.
            mapConfig.setInMemoryFormat(InMemoryFormat.OBJECT);
        });
    }
}
