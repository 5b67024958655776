/*
 * Changes the roles of every session matching a filter, locally and across the cluster, and
 * returns the combined count or the parse errors. The filter is parsed first; on success the
 * request goes to the clustering strategy and the local matches are updated in a stream. The
 * returned stage adds the local count to the remote count once the remote future completes. The
 * untyped onRequest checks the permission and casts to the typed request.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Change authorisation roles for clients by filter handling service.
 *
 */
public final class ChangeAuthorisationRolesFilterService implements Service {

    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex The session index.
     * @param clusteringStrategy The clustering strategy.
     */
    public ChangeAuthorisationRolesFilterService(
            SessionIndex sessionIndex,
            SessionFilterClusteringStrategy clusteringStrategy) {

        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage<CountOrParserErrors> onRequest(
            Object sessionCaller,
            ChangeAuthorisationRolesFilterRequest request) {

        //START_DSL_CHECK
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        //END_DSL_CHECK

        final Query<SessionProperties> query;
        // A parse failure returns its errors at once, with no remote call and no role change.
        try {
            query = sessionIndex
                    .parseQueryExcludingRemote(request.getFilter());
        }
        catch (ParseQueryException e) {
            return CompletableFuture.completedStage(
                    new CountOrParserErrors(e.getErrors()));
        }

        // The remote call is made before the local pass, with the whole request rather than the
        // parsed query, and its count is only read in thenApply below.
        CompletableFuture<Integer> remoteResults =
                clusteringStrategy.invokeSessionFilterService(
                        CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                        request);

        // distinct drops repeated sessions so each one changes roles once and is counted once;
        // count is the terminal step that drives peek, and because distinct leaves the stream's
        // size unknown, peek runs for every element.
        final long localMatches =
                sessionIndex
                        .evaluateClientSessionsToStream(query)
                        .distinct()
                        .peek(
                                s -> s.changeRoles(
                                        request.getRolesToRemove(),
                                        request.getRolesToAdd()))
                        .count();

        // Math.toIntExact throws ArithmeticException if the local count exceeds the int range; for
        // example 3 local matches and a remote count of 5 give a result of 8.
        return remoteResults.thenApply(
                remoteCount ->
                    new CountOrParserErrors(
                            Math.toIntExact(localMatches) + remoteCount));
    }

    @Override
    @GlobalPermissions (GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object sessionCaller, Object request) {
        // Checks the same permission as the typed method, then the cast throws ClassCastException
        // for any other request type.
        AccessControl.check(BRIDGE_MODIFY_SESSION_PERMISSIONS);
        return onRequest(
                sessionCaller,
                (ChangeAuthorisationRolesFilterRequest) request);
    }

    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer =
            true;
}
