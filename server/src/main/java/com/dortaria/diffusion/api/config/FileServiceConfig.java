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
}
