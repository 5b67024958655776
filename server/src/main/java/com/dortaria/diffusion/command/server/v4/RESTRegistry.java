package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.Service;

/**
 * Used to get REST services and parameter metadata from the implementer.
 *
 */
public interface RESTRegistry {
    /**
     * Both lookups are keyed by one of the RESTName constants below.
     */
    Service<?, ?, ? super ClientSession> get(RESTRegistry.RESTName serviceName);
    Class<?>[] getRESTParameters(RESTRegistry.RESTName serviceName);

    /**
     * Service name to handler mapping.
     *
     */
    enum RESTName {
        GATEWAY_CLIENT_REQUEST, GATEWAY_CLIENT_DETAILS
    }
}
