/*
 * Answers a peer server's authentication request by running the named client authenticator through
 * the AuthenticationManager and turning the callback outcome into a PeerAuthenticatorResponse. The
 * returned future completes when the authenticator calls back, which may be after onRequest
 * returns.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service handling peer authentication requests by passing them to the
 * named client authenticator.
 */
@Immutable
public final class PeerAuthenticatorService
implements Service<PeerAuthenticatorRequest, PeerAuthenticatorResponse, Object> {

    private final AuthenticationManager theAuthenticationManager;

    public PeerAuthenticatorService(AuthenticationManager authenticationManager) {
        this.theAuthenticationManager = authenticationManager;
    }

    @Override
    public CompletionStage<PeerAuthenticatorResponse> onRequest(Object session, PeerAuthenticatorRequest request) {
        // Completed by whichever callback method runs first; CompletableFuture.complete ignores
        // any later calls.
        CompletableFuture<PeerAuthenticatorResponse> response = new CompletableFuture<>();
        // An unknown handler name comes back as FAIL, because clientAuthenticate fails the
        // callback in that case.
        theAuthenticationManager.clientAuthenticate(
            request.getHandlerName(),
            request.getPrincipal(),
            request.getCredentials(),
            request.getSessionProperties(),
            request.getProposedProperties(),
            new ClientAuthenticator.ClientCallback() {
                @Override
                public void allow(Map<String, String> properties) {
                    // Each outcome maps to one response, and an allow without properties uses the
                    // shared ALLOW_NO_PROPERTIES value.
                    response.complete(PeerAuthenticatorResponse.allow(properties));
                }
                @Override
                public void allow() {
                    response.complete(PeerAuthenticatorResponse.ALLOW_NO_PROPERTIES);
                }
                @Override
                public void abstain() {
                    response.complete(PeerAuthenticatorResponse.ABSTAIN);
                }
                @Override
                public void deny() {
                    response.complete(PeerAuthenticatorResponse.DENY);
                }
                @Override
                public void fail() {
                    response.complete(PeerAuthenticatorResponse.FAIL);
                }
        });
        // Returned possibly still incomplete; the session argument is not used.
        return response;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
