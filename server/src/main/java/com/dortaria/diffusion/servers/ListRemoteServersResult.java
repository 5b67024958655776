package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The remote servers of the server.
 */
@Immutable
public final class ListRemoteServersResult {

    private final List<RemoteServers.RemoteServer> remoteServers;

    /**
     * Constructor.
     *
     * @param remoteServers the remote servers
     */
    public ListRemoteServersResult(List<? extends RemoteServers.RemoteServer> remoteServers) {
        this.remoteServers = List.copyOf(remoteServers);
    }

    /** @return the remote servers */
    public List<RemoteServers.RemoteServer> getRemoteServers() {
        return remoteServers;
    }

    @Override
    public String toString() {
        return "ListRemoteServersResult" + remoteServers;
    }
}
