/*
 * Reports the permissions that the authorisation configuration gives the requesting session for
 * the path carried in the request, and returns them in an already-completed stage.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Evaluates the client permissions for the specific path.
 */
public class ListPathPermissionsService
        implements Service<String, PathPermissionsSet, ClientSession> {

    /** The authorisation configuration. */
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param authorisation authorisation configuration
     */
    public ListPathPermissionsService(Authorisation authorisation) {
        this.authorisation = authorisation;
    }

    /**
     * The path is passed on as received, so any checking or normalising of it is left to the
     * authorisation model.
     */
    @Override
    public CompletionStage<PathPermissionsSet> onRequest(final ClientSession session, final String path) {
        // Evaluation runs on the calling thread, so an exception is thrown to the caller rather
        // than completing the stage exceptionally.
        return CompletableFuture.completedFuture(new PathPermissionsSet(authorisation.pathPermissions(session, path)));
    }
}
