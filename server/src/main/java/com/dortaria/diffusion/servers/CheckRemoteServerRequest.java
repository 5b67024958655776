package com.dortaria.diffusion.servers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to check, and perhaps retry, the connection to a remote server.
 */
@Immutable
public final class CheckRemoteServerRequest {

    private final String remoteServerName;
    private final boolean retry;

    /**
     * Constructor.
     *
     * @param remoteServerName the name of the remote server
     * @param retry whether to retry a failed connection
     */
    public CheckRemoteServerRequest(String remoteServerName, boolean retry) {
        this.remoteServerName = Objects.requireNonNull(remoteServerName);
        this.retry = retry;
    }

    /** @return the name of the remote server */
    public String remoteServerName() {
        return remoteServerName;
    }

    /** @return whether to retry a failed connection */
    public boolean retry() {
        return retry;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CheckRemoteServerRequest &&
            remoteServerName.equals(((CheckRemoteServerRequest) o).remoteServerName) &&
            retry == ((CheckRemoteServerRequest) o).retry;
    }

    @Override
    public int hashCode() {
        return 31 * remoteServerName.hashCode() + Boolean.hashCode(retry);
    }

    @Override
    public String toString() {
        return "CheckRemoteServerRequest[" + remoteServerName + (retry ? ", retry]" : "]");
    }
}
