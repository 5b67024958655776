/*
 * Lets a session change its own principal: the request's principal and credentials are passed to
 * the client's reauthenticate with an empty map, and the client's Boolean stage is returned as the
 * result.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.Collections;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} to change the principal of the session being served.
 *
 */
@Immutable
public final class ChangePrincipalService implements
        Service<ChangePrincipalRequest, Boolean, ClientSession> {

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.command.receiver.Service#onRequest
     * (java.lang.Object, java.lang.Object)
     */
    @Override
    public CompletionStage<Boolean> onRequest(ClientSession client, ChangePrincipalRequest request) {
        return client.reauthenticate(request.getPrincipal(), request.getCredentials(),
                Collections.emptyMap());
    }

    @Override
    public String toString() {
        // Uses the simple class name, so this service shows as ChangePrincipalService.
        return getClass().getSimpleName();
    }
}
