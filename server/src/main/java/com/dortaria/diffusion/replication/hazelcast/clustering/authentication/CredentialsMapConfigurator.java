package com.dortaria.diffusion.replication.hazelcast.clustering.authentication;

import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.hazelcast.config.Config;

import net.jcip.annotations.Immutable;

/**
 * Configures the map of the one-time credentials that cluster peers use to
 * connect to each other: unused entries expire.
 */
@Immutable
public final class CredentialsMapConfigurator implements HazelcastConfigurator {

    /**
     * The name of the map.
     */
    public static final String MAP_NAME = "df.hz.peercredentials";

    /**
     * How long unused credentials are kept, in seconds.
     */
    static final int TIME_TO_LIVE_SECONDS = 300;

    @Override
    public void configureNode(Config config) {
        configureMap(config, MAP_NAME, mapConfig -> mapConfig.setTimeToLiveSeconds(TIME_TO_LIVE_SECONDS));
    }
}
