package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

/**
 * Represents an external API client, whether it is a remote client or not, and
 * whether it has an associated persistent record anywhere in the system.
 */
public interface Client extends SessionDescription {

    /**
     * @return {@code true} if this client is connected, {@code false}
     * otherwise.
     */
    boolean isConnected();

    boolean isAwaitingReconnection();

    SessionProperties getSessionProperties();

    SessionMetrics getSessionMetrics();

    /**
     * Replaces the metrics object held for this session.
     */
    SessionMetrics setSessionMetrics(SessionMetrics sessionMetrics);

    /**
     * Close this client session and return whether it was closed (session may
     * have previously been closed)
     *
     * @param sessionCloseReason the reason for closing
     * @param exception The exception causing close (may be {@code null})
     * @return true if the session has been closed
     */
    boolean close(ClientCloseReason sessionCloseReason, Throwable exception);

    /**
     * Defaults to false, so an implementation that does not override this is not treated as a
     * remote server client.
     */
    default boolean isRemoteServerClient() {
        return false;
    }

    SessionToken getSessionToken();

    SessionToken replaceSessionToken(SessionToken newSessionToken);

    ClientInfo toClientInfo();
}
