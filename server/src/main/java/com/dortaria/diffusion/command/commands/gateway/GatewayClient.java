package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * A gateway client: its key, its configuration and the schema of its configuration.
 */
@Immutable
public final class GatewayClient {

    private final GatewayClientKey key;
    private final String configuration;
    private final String schema;

    /**
     * Constructor.
     *
     * @param key the key
     * @param configuration the configuration
     * @param schema the schema
     */
    public GatewayClient(GatewayClientKey key, String configuration, String schema) {
        this.key = key;
        this.configuration = configuration;
        this.schema = schema;
    }

    /**
     * @return the key
     */
    public GatewayClientKey getKey() {
        return key;
    }

    /**
     * @return the configuration
     */
    public String getConfiguration() {
        return configuration;
    }

    /**
     * @return the schema
     */
    public String getSchema() {
        return schema;
    }

    /**
     * @return whether the client has a configuration
     */
    public boolean isConfigured() {
        return !configuration.isEmpty();
    }

    @Override
    public String toString() {
        return "GatewayClient[" + "key=" + key + ", " + "configuration=" + configuration + ", " + "schema=" + schema + ']';
    }
}
