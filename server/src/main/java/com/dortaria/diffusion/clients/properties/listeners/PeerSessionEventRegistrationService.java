/*
 * Handles a peer's registration command by passing the requesting peer session and the request to
 * the services. The stage returned is the services' own, so the reply carries their error list. On
 * the requesting side, a SUCCESS list activates the registration, and any other list discards it
 * as an invalid session filter.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletionStage;

/**
 * The request handler used to register a {@link SessionEventListener} with a
 * cluster peer.
 *
 */
public final class PeerSessionEventRegistrationService
    implements Service<SessionEventListenerRegistrationRequest,
                      ErrorReportList,
                      ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    public PeerSessionEventRegistrationService(
        ReplicationSessionEventServices sessionEventServices
    ) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public CompletionStage<ErrorReportList> onRequest(
        ClusterPeerSession session,
        SessionEventListenerRegistrationRequest request
    ) {
        return theSessionEventServices.registerPeerListener(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
