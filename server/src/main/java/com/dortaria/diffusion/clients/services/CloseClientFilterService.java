/*
 * Closes every session matching a query string, on this server and through the clustering strategy
 * on others, and returns the total closed or the parse errors. The string is parsed into a filter
 * first. A valid filter sends the raw string to the remote strategy and closes the local matches
 * with the controller reason. The returned stage adds both counts when the remote future
 * completes. The untyped onRequest checks the permission and casts the request to a String.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implement a close clients service which is targeted by query.
 *
 */
@Immutable
public final class CloseClientFilterService implements Service {

    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     * @param sessionIndex The session index.
     * @param remoteStrategy The remote strategy.
     */
    public CloseClientFilterService(
            SessionIndex sessionIndex,
            SessionFilterClusteringStrategy remoteStrategy) {
        this.sessionIndex = sessionIndex;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * The request is a query string.
     * @param sender The non-null sender.
     * @param query Query string.
     * @return The result.
     */
    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage<CountOrParserErrors> onRequest(
            Object sender,
            String query) {

        //START_DSL_CHECK
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        //END_DSL_CHECK

        final Query<SessionProperties> filter;

        try {
            // On a parse failure the errors come back at once in a completed future, and neither
            // remote nor local sessions are closed.
            filter = sessionIndex.parseQueryExcludingRemote(query);
        }
        catch (ParseQueryException pqe) {
            return CompletableFuture.completedFuture(
                    new CountOrParserErrors(pqe.getErrors()));
        }

        // The remote side receives the unparsed query string, not the parsed filter.
        CompletableFuture<Integer> remoteResult =
                remoteStrategy.invokeSessionFilterService(
                        CommonServices.CLOSE_CLIENT_FILTER,
                        query);

        // Each distinct match is closed once with CLOSED_BY_CONTROLLER and a null second argument.
        // The value close returns is ignored, so the count is the number of distinct matches.
        // Because distinct leaves the stream's size unknown, count runs the map for every element.
        final long localCount =
                sessionIndex
                    .evaluateClientsToStream(filter)
                    .distinct()
                    .map(
                            session -> session.close(
                                    ClientCloseReason.CLOSED_BY_CONTROLLER,
                                    null))
                    .count();

        // Math.toIntExact throws ArithmeticException past the int range; 2 remote closes and 4
        // local give 6.
        return remoteResult.thenApply(
                remoteCount ->
                    new CountOrParserErrors(
                            remoteCount + Math.toIntExact(localCount)));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object sender, Object query) {
        // Checks the same permission as the typed method; a request that is not a String fails the
        // cast with ClassCastException.
        AccessControl.check(BRIDGE_MODIFY_SESSION_PERMISSIONS);
        return onRequest(sender, (String) query);
    }

    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer =
            true;
}
