/*
 * Holds one named file service and its virtual hosts, keyed by name in the order they were added.
 * addVirtualHost checks the lock, builds the host, and rejects a name already held; setLocked then
 * locks or unlocks every host along with the service.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link FileServiceConfig}.
 */
public final class FileServiceConfigImpl extends ConfigImpl implements FileServiceConfig {

    private final String name;

    /**
     * A LinkedHashMap, so getVirtualHosts returns hosts in the order they were added.
     */
    private final Map<String, VirtualHostConfigImpl> virtualHosts = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param name the service name
     * @throws ConfigException if the name is blank
     */
    FileServiceConfigImpl(String name) throws ConfigException {
        this.name = checkAndTrim("File service name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<VirtualHostConfig> getVirtualHosts() {
        // A fresh list on each call; changing it leaves the service's hosts as they are.
        return new ArrayList<>(virtualHosts.values());
    }

    @Override
    public VirtualHostConfig addVirtualHost(String hostName, String host, String documentRoot) throws ConfigException {
        failIfLocked();
        final VirtualHostConfigImpl virtualHost = new VirtualHostConfigImpl(hostName, host, documentRoot);
        // putIfAbsent keeps the first host with a given name, so a repeated name throws without
        // replacing it.
        if (virtualHosts.putIfAbsent(virtualHost.getName(), virtualHost) != null) {
            throw new ConfigException("Virtual host " + hostName + " is already defined");
        }
        return virtualHost;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // The service's own lock is set first, then each host's.
        virtualHosts.values().forEach(host -> host.setLocked(locked));
    }
}
