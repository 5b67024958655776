/*
 * Answers a gateway client request that arrives from a cluster peer. It looks up the addressed
 * session among this server's client sessions and passes the request to the gateway services for
 * delivery. If the session is unknown, it returns a failed stage instead of throwing.
 */
package com.dortaria.diffusion.gateway.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.gateway.GatewayServices;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service for {@link GatewayClientRequest}.
 *
 */
@Immutable
public final class PeerGatewayClientRequestService
    implements Service<GatewayClientRequest, GatewayResponse, Object> {

    private final ClientSessions theClientSessions;
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param clientSessions Active client sessions in the local cluster peer
     * @param gatewayServices Services offered by this gateway
     */
    public PeerGatewayClientRequestService(
            ClientSessions clientSessions,
            GatewayServices gatewayServices) {
        theClientSessions = clientSessions;
        theGatewayServices = gatewayServices;
    }

    @Override
    public CompletionStage<GatewayResponse> onRequest(
            Object session,
            GatewayClientRequest request) {
        // The target session comes only from the request itself.
        final SessionId sessionId = request.getSessionId();

        final InternalClient recipient =
            theClientSessions.getInternalClient(sessionId);

        // A null lookup means this server does not hold the session, so delivery is not attempted.
        if (recipient != null) {
            // The returned stage is the one produced by the gateway services, so the peer's
            // response completes when local delivery does.
            return theGatewayServices.sendToLocalGatewayClient(request, recipient);
        }

        // The error is reported through the returned stage, so the caller handles it on the same
        // asynchronous path as a normal response.
        return CompletableFuture.failedFuture(
            new NoSuchSessionException("Gateway client " + sessionId + " is not known"));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
