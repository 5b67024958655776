package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

/**
 * The command services of the connections to cluster peers.
 */
public interface ClusterPeerConnectionCommandServices {

    /**
     * @return the adapter that dispatches the commands peers send
     */
    ServiceAdapter<ClusterPeerSession> getAdapter();

    /**
     * @return the registry of the services common to peers and clients
     */
    ServiceRegistry<SessionDescription> getCommonRegistry();
}

