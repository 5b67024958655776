/*
 * Closes each client session that matches a filter string, here and on cluster peers. It answers
 * with either the total number closed or the filter's parse errors. Parsing comes first, and a bad
 * filter ends the request before peers are contacted. Peers receive the raw filter string rather
 * than the parsed query. The local closes run while the peers' count is awaited. The generic
 * onRequest casts the filter to String and delegates.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service implementation. Carries out requests to close clients matching a
 * filter and responds back to the controlling client when the filtering is
 * complete.
 *
 */
@Immutable
public final class CloseClientFilterService
    implements CommandService {
    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex   session index
     * @param remoteStrategy remote strategy
     */
    public CloseClientFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy remoteStrategy) {

        this.sessionIndex = sessionIndex;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object caller,
        final String filter,
        final ServiceCallback<CountOrParserErrors> callback) {

        Query<SessionProperties> query;
        try {
            // On failure the reply carries the parse errors, and no client is closed here or on
            // peers.
            query = sessionIndex.parseQueryExcludingRemote(filter);
        }
        catch (ParseQueryException pqe) {
            // Error parsing filter
            callback.respond(new CountOrParserErrors(pqe.getErrors()));
            return;
        }

        final CompletableFuture<Integer> remoteResult =
            remoteStrategy.invokeOnPeers(CommonServices.CLOSE_CLIENT_FILTER, filter);

        // distinct keeps a client that the index returns twice from being closed or counted twice.
        // The value close returns is not used; only the number of closes is counted.
        // Math.toIntExact later throws if that count exceeds int range. For example, 4 closed
        // locally and 1 on peers replies with 5.
        long localCount = sessionIndex.evaluateClientsToStream(query)
            .distinct()
            .map(session -> session.close(ClientCloseReason.CLOSED_BY_CONTROLLER, null))
            .count();

        //wait for counts of closed from other servers before responding to callback with total.
        remoteResult.thenAccept(remoteCount -> callback.respond(
            new CountOrParserErrors(remoteCount + Math.toIntExact(localCount))));
    }

    @Override
    public String toString() {
        // Returns only the simple class name, CloseClientFilterService.
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
    public void onRequest(final Object caller,
        final Object filter,
        final ServiceCallback callback) {
        // The cast throws ClassCastException if the filter is not a String.
        onRequest(caller, (String) filter, callback);
    }
}
