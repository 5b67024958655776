package com.dortaria.diffusion.clients.service.wiring;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.sender.ServiceWiring;

/**
 * Creates the wiring through which services are called on a session.
 */
@FunctionalInterface
public interface ServiceWiringFactory {

    /**
     * @param session the session
     * @return the wiring for the session
     */
    ServiceWiring createServiceWiring(ClientSession session);
}
