package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * A web server service that serves files from virtual hosts.
 */
public interface FileServiceConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the virtual hosts, in the order in which requests are matched to them.
     *
     * @return the virtual hosts
     */
    List<VirtualHostConfig> getVirtualHosts();

    /**
     * Adds a virtual host.
     *
     * @param name the virtual host name
     * @param host the regular expression that the Host header of requests must match
     * @param documentRoot the folder of the files served, resolved against the server home
     * @return the new virtual host
     * @throws ConfigException if the configuration is locked, a value is blank or the name is used
     */
    VirtualHostConfig addVirtualHost(String name, String host, String documentRoot) throws ConfigException;
}
