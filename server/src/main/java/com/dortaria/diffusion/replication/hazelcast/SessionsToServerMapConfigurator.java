package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;

import net.jcip.annotations.Immutable;

/**
 * Configures the map from sessions to the servers that hold them.
 */
@Immutable
public final class SessionsToServerMapConfigurator implements HazelcastConfigurator {

    /**
     * The name of the map.
     */
    public static final String MAP_NAME = "df.hz.s2sm";

    @Override
    public void configureNode(Config config) {
        configureMap(config, MAP_NAME, mapConfig -> {
            // Every server reads the mapping, so the backups serve reads too.
            mapConfig.setReadBackupData(true);
        });
    }
}
