/*
 * Lets a session re-authenticate itself by passing the principal, credentials and proposed session
 * properties from the request to that session's reauthenticate call.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service for the client to reauthenticate itself.
 */
@Immutable
public final class ReauthenticateService implements
        Service<ReauthenticateRequest, Boolean, ClientSession> {

    @Override
    public CompletionStage<Boolean> onRequest(
            final ClientSession client,
            final ReauthenticateRequest request) {

        // The session's own stage is returned unchanged, so the Boolean outcome may arrive after
        // this method has returned.
        return client.reauthenticate(request.getPrincipal(),
                request.getCredentials(),
                request.getProposedSessionProperties());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
