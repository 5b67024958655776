/*
 * Gives every clustering operation a fixed answer, as if no peer hosted any session. Each method
 * ignores its arguments and returns one of the shared futures built once in static fields. These
 * futures are already completed, so callers' continuations run without waiting and no remote call
 * is made.
 */
package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Implementation that does not cluster.
 *
 */
public final class NullClientControlClusteringStrategies implements ClientControlClusteringStrategies {
    /**
     * Returned for every id-based operation; false tells the caller that no peer ran the request.
     */
    private static final CompletableFuture<Boolean> FALSE = CompletableFuture.completedFuture(Boolean.FALSE);

    /**
     * Peer lookups of session properties always report NO_SUCH_SESSION as a normal result, not as
     * an exception.
     */
    private static final CompletableFuture<GetSessionPropertiesResult> NO_SUCH_SESSION_FUTURE =
        CompletableFuture.completedFuture(GetSessionPropertiesResult.NO_SUCH_SESSION);

    /**
     * Unlike the get case, setting properties on a peer fails: this future is completed
     * exceptionally, so join on it throws a CompletionException wrapping the
     * NoSuchSessionException.
     */
    private static final CompletableFuture<SetSessionPropertiesResult> FAILED_SET_SESSION =
        exceptionallyCompletedFuture(new NoSuchSessionException("No such session."));

    /**
     * Peer count for filter-based operations; a caller adding it to its local count gets that
     * count unchanged, for example 4 + 0 = 4.
     */
    private static final CompletableFuture<Integer> ZERO = CompletableFuture.completedFuture(Integer.valueOf(0));

    private static final CompletableFuture<SessionFetchQueryResult> NO_MATCHING_SESSIONS =
        CompletableFuture.completedFuture(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT);

    @Override
    public <C extends AbstractSessionIdRequest> CompletableFuture<Boolean> invokeOnPeer(
        ServiceDefinition<C, Void> service,
        C request) {

        return FALSE;
    }

    @Override
    public CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest request) {
        return NO_SUCH_SESSION_FUTURE;
    }

    @Override
    public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest request) {
        return FAILED_SET_SESSION;
    }

    @Override
    public <C> CompletableFuture<Integer> invokeOnPeers(ServiceDefinition<C, CountOrParserErrors> service, C request) {
        return ZERO;
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery request,
        SessionFetchQueryResult.Merger merger) {

        // The merger is never called, because there are no peer results to combine.
        return NO_MATCHING_SESSIONS;
    }

    /**
     * Returns a future already completed with the given throwable; it builds FAILED_SET_SESSION
     * once, when the class is initialised.
     */
    private static CompletableFuture<SetSessionPropertiesResult> exceptionallyCompletedFuture(Throwable throwable) {
        final CompletableFuture<SetSessionPropertiesResult> ret = new CompletableFuture<>();
        ret.completeExceptionally(throwable);
        return ret;
    }

}
