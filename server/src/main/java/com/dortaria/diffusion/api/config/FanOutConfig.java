package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * The connections from which this server copies topics of other servers.
 */
public interface FanOutConfig extends Config {

    /**
     * Returns the connections in the order they were added.
     *
     * @return the connections
     */
    List<FanOutConnectionConfig> getConnections();

    /**
     * Adds a connection.
     *
     * @param name the connection name
     * @param url the URL of the server to connect to
     * @return the new connection
     * @throws ConfigException if the configuration is locked, or the name is blank or already used
     */
    FanOutConnectionConfig addConnection(String name, String url) throws ConfigException;
}
