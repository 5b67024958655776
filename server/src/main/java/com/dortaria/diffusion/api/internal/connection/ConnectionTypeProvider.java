package com.dortaria.diffusion.api.internal.connection;

/**
 * The client type with which this server acts as a client of other servers.
 */
public final class ConnectionTypeProvider {

    private ConnectionTypeProvider() {
    }

    /**
     * @return the client type of this server's own sessions on other servers
     */
    public static ClientType clientType() {
        return ClientType.JAVA;
    }
}
