package com.dortaria.diffusion.gateway.clustering;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.GatewayServices;

import net.jcip.annotations.Immutable;

/**
 * A gateway client request service that forwards requests to a locally
 * connected gateway client.
 */
@Immutable
public final class PeerGatewayClientRequestService implements
    CommandService<GatewayClientRequest, GatewayResponse,
        Object> {

    private final ClientSessions theClientSessions;

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param clientSessions the client sessions manager for looking up local clients
     * @param gatewayServices the services for handling gateway client requests
     */
    public PeerGatewayClientRequestService(final ClientSessions clientSessions, final GatewayServices gatewayServices) {
        theClientSessions = clientSessions;
        theGatewayServices = gatewayServices;
    }

    @Override
    public void onRequest(final Object requester, final GatewayClientRequest request,
        final CommandService.ServiceCallback<GatewayResponse> callback) {

        final SessionId clientSession = request.getSessionId();
        // Forward the request to the local service, which will send to the gateway client
        // Get an internal client if there is one locally present
        final InternalClient recipient = theClientSessions.getInternalClient(clientSession);
        // Only a session that resolves to an internal client on this server is forwarded. Any
        // other session ID fails the callback with NO_SUCH_SESSION, so the caller always gets
        // either a forwarded request or a failure.
        if (recipient != null) {
            // The callback is passed on, so the local gateway services complete the response, not
            // this method.
            theGatewayServices.sendToLocalGatewayClient(request, callback, recipient);
        } else {
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Gateway client " + clientSession + " is not known");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
