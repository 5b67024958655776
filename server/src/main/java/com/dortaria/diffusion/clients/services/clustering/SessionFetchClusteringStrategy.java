package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.concurrent.CompletableFuture;

/**
 * Runs a session fetch on the other servers of a cluster.
 */
@FunctionalInterface
public interface SessionFetchClusteringStrategy {

    /**
     * @param request the query
     * @param merger merges the results of each server
     * @return the merged result of the other servers
     */
    CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery request,
        SessionFetchQueryResult.Merger merger);
}
