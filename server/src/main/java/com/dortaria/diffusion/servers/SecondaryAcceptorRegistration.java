package com.dortaria.diffusion.servers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request from a secondary acceptor to be connected to by a primary
 * initiator.
 */
@Immutable
public final class SecondaryAcceptorRegistration {

    private final String serverName;
    private final String requestId;

    /**
     * Constructor.
     *
     * @param serverName the name of the primary initiator
     * @param requestId identifies the request
     */
    public SecondaryAcceptorRegistration(String serverName, String requestId) {
        this.serverName = Objects.requireNonNull(serverName);
        this.requestId = Objects.requireNonNull(requestId);
    }

    /** @return the name of the primary initiator */
    public String getServerName() {
        return serverName;
    }

    /** @return identifies the request */
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "SecondaryAcceptorRegistration[" + serverName + ", " + requestId + "]";
    }
}
