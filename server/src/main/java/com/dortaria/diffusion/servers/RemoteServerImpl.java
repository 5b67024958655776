package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

/**
 * Creates the form of remote server definitions that is shown to clients,
 * which omits the credentials.
 */
final class RemoteServerImpl {

    private RemoteServerImpl() {
    }

    /**
     * @param definition a definition
     * @return the definition as shown to clients
     */
    static RemoteServers.RemoteServer create(RemoteServerDefinition definition) {
        return definition.withoutCredentials();
    }
}
