package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

/**
 * Creates the links of primary initiators.
 */
@FunctionalInterface
public interface RemoteServerPrimaryLinkFactory {

    /**
     * @param primaryInitiator the primary initiator
     * @param scheduler schedules the starts of the link
     * @return the link
     */
    RemoteServerPrimaryLink create(RemoteServers.PrimaryInitiator primaryInitiator, RemoteServerPrimaryScheduler scheduler);
}
