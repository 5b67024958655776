/*
 * Reports the global permissions that the authorisation configuration gives the requesting
 * session, working them out on each request and returning them in an already-completed stage.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Evaluates the client's global permissions.
 */
public class ListGlobalPermissionsService
        implements Service<Void, GlobalPermissionsSet, ClientSession> {

    /** The authorisation configuration. */
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param authorisation authorisation configuration
     */
    public ListGlobalPermissionsService(Authorisation authorisation) {
        this.authorisation = authorisation;
    }

    /**
     * The request body is Void, because only the requesting session decides which permissions are
     * listed.
     */
    @Override
    public CompletionStage<GlobalPermissionsSet> onRequest(final ClientSession session, final Void request) {
        // Evaluation runs on the calling thread, so an exception from the authorisation model is
        // thrown to the caller rather than held in the stage.
        return CompletableFuture.completedFuture(new GlobalPermissionsSet(authorisation.globalPermissions(session)));
    }
}
