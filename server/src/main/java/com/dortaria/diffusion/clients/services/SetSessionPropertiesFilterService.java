/*
 * Overwrites and removes custom properties on every session that matches a filter, across the
 * cluster, and reports how many sessions matched. The typed onRequest checks MODIFY_SESSION and
 * parses the filter with parseQueryExcludingRemote. If parsing fails, it returns the errors in a
 * completed CountOrParserErrors. Otherwise it starts the peer invocation first, then updates each
 * local match as the stream passes it. It adds the local count to the peer count once the peer
 * future completes.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Set custom session properties for all clientSessions that match a given predicate. The target clientSessions can be
 * present anywhere in the cluster.
 *
 */
@Immutable
public final class SetSessionPropertiesFilterService implements Service {

    /**
     * Parses the filter and streams the local sessions that match it.
     */
    private final SessionIndex sessionIndex;
    /**
     * Runs the same request on peers and yields their combined count as an Integer.
     */
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Checked by the typed overload; BRIDGE_PERMISSIONS holds the same permission for the untyped
     * one.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param sessionIndex The index that stores the properties of all local
     *                       sessions.
     * @param clusteringStrategy How to apply the request on peers and obtain their counts.
     */
    public SetSessionPropertiesFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy clusteringStrategy) {
        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage<CountOrParserErrors> onRequest(
        final Object session,
        final SetSessionPropertiesFilterRequest request) {
        // The check runs before parsing, so no error details come back without the permission.
        AccessControl.check(PERMISSIONS);
        final Query<SessionProperties> query;
        try {
            query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
        }
        catch (final ParseQueryException e) {
            // Nothing is changed locally or on peers when the filter fails to parse.
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }

        // Peers start applying the request before local sessions are updated, so the two run at
        // the same time.
        final CompletableFuture<Integer> remoteResult = clusteringStrategy.invokeSessionFilterService(
                CommonServices.SET_SESSION_PROPERTIES_FILTER,
                request);

        // distinct marks the stream as unsized, so count must walk every element and peek's update
        // runs for each. On a sized stream, count may return without visiting the elements.
        final long localMatches = sessionIndex
            .evaluateClientSessionsToStream(query)
            .distinct()
            .peek(client -> client.setSessionProperties(query, request.getOverwriteProperties(), request.getRemoveProperties()))
            .count();

        // toIntExact throws ArithmeticException if the local count exceeds the int range. For
        // example, 3 local matches and 5 from peers give a count of 8.
        return remoteResult.thenApply(remoteCount -> new CountOrParserErrors(Math.toIntExact(localMatches) + remoteCount));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object session, Object request) {
        // Checks BRIDGE_PERMISSIONS, then casts the request; a request of the wrong type throws
        // ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(session, (SetSessionPropertiesFilterRequest) request);
    }
}
