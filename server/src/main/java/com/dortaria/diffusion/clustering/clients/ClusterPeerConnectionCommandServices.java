package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

/**
 * The command services of the connections to cluster peers.
 */
public interface ClusterPeerConnectionCommandServices {

    /**
     * @return the adapter
     */
    ServiceAdapter<ClusterPeerSession> getAdapter();

    /**
     * @return the common registry
     */
    ServiceRegistry<SessionDescription> getCommonRegistry();
}

