/*
 * Changes the authorisation roles of each session that matches a filter, on this server and on
 * cluster peers, and replies with the total number changed. The filter is parsed first. A
 * malformed filter is answered with its parse errors and nothing else happens. Otherwise the
 * request is forwarded to the peers and the local matches have their roles changed. The reply
 * waits for the peers' count and then adds the local one. The generic onRequest only casts the
 * request and delegates to the typed one.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import java.util.concurrent.CompletableFuture;

/**
 * Service implementation.
 *
 */
public final class ChangeAuthorisationRolesFilterService
    implements CommandService {
    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex       session index
     * @param clusteringStrategy clustering strategy
     */
    public ChangeAuthorisationRolesFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy clusteringStrategy) {
        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    /**
     * Changes the roles of the sessions matching the request filter.
     *
     * @param caller   the caller context
     * @param request  the request
     * @param callback the callback
     */
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object caller,
        final ChangeAuthorisationRolesFilterRequest request,
        final ServiceCallback<CountOrParserErrors> callback) {
        Query<SessionProperties> query;
        try {
            // A parse failure returns before any peer is contacted, so a malformed filter is never
            // forwarded and no local roles change.
            query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
        } catch (ParseQueryException e) {
            // Respond with list of parse errors
            callback.respond(new CountOrParserErrors(e.getErrors()));
            return;
        }
        // The peer call is started before the local pass and is only awaited afterwards, so peers
        // can work while local sessions are being changed.
        CompletableFuture<Integer> remoteResults =
            clusteringStrategy.invokeOnPeers(
                CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                request
            );
        // distinct stops a session that the index yields twice from being changed or counted
        // twice, so the count is the number of distinct sessions changed here.
        long localMatches = sessionIndex.evaluateClientSessionsToStream(query)
            .distinct()
            .peek(s -> s.changeRoles(request.getRolesToRemove(), request.getRolesToAdd()))
            .count();
        // Math.toIntExact throws if the local count exceeds int range; for example, 3 local
        // matches plus 2 from peers replies with 5.
        remoteResults.thenAccept(remoteCount -> callback.respond(
            new CountOrParserErrors(Math.toIntExact(localMatches) + remoteCount)
        ));
    }

    @Override
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object caller,
        final Object request,
        final ServiceCallback callback) {
        // The cast throws ClassCastException for any request that is not a
        // ChangeAuthorisationRolesRequest.
        onRequest(caller, (ChangeAuthorisationRolesFilterRequest) request, callback);
    }
}
