/*
 * Receives secondary acceptor registrations from internal client sessions and passes the session,
 * the request's server name and its request id to the remote server services, returning their
 * completion stage unchanged.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

/**
 * Service for registration of secondary acceptors.
 */
public final class SecondaryAcceptorRegistrationService implements
    Service<SecondaryAcceptorRegistration, Void, InternalClient> {

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the {@link RemoteServerServices} instance
     */
    public SecondaryAcceptorRegistrationService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @Override
    public CompletionStage<Void> onRequest(
        InternalClient session,
        SecondaryAcceptorRegistration request) {

        // No permission check is made here, unlike remote server removal; the outcome is whatever
        // the services' future completes with.
        return theRemoteServerServices.registerSecondaryAcceptor(
            session,
            request.getServerName(),
            request.getRequestId());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
