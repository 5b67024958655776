package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.dortaria.diffusion.api.config.ConfigException;

import java.util.function.Consumer;

/**
 * Configures Hazelcast.
 */
@FunctionalInterface
public interface HazelcastConfigurator {
    /**
     * Configure Hazelcast prior to startup.
     * @param config the Hazelcast configuration instance
     * @throws ConfigException if configuration is invalid
     */
    void configureNode(Config config) throws ConfigException;

    /**
     * Add a map configuration to the Hazelcast configuration, starting from
     * a copy of the configuration currently found for the map name.
     *
     * @param config the hazelcast configuration instance
     * @param name the map name
     * @param configurator configuration logic
     */
    default void configureMap(final Config config, final String name, final Consumer<MapConfig> configurator) {
        // Hazelcast can return a config matched by wildcard or the default config here. Copying it
        // keeps any settings given for this name, such as from hazelcast.xml, without changing the
        // shared object.
        final MapConfig existingConfig = config.getMapConfig(name);
        final MapConfig newConfig = new MapConfig(existingConfig);
        // The name is set explicitly because the looked-up config may carry a wildcard or default
        // name.
        newConfig.setName(name);
        configurator.accept(newConfig);
        // Registers under this name, replacing any earlier config for the same name.
        config.addMapConfig(newConfig);
    }
}
