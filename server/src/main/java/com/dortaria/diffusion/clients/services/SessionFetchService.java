/*
 * Answers a request for the sessions that match a filter by joining this server's matches with
 * those collected from cluster peers. The typed onRequest checks the session-viewing permission
 * and parses the filter. If parsing fails, it returns a completed result that holds the parse
 * errors. Otherwise it starts the peer invocation before it evaluates the local index, so peers
 * can work while the local stream runs. Local clients are de-duplicated, ordered by their
 * $StartTime property and turned into session infos. The one Merger created for the request
 * combines the local and peer results once the peer future completes.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFetchClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * The service which handles requests for the list of sessions.
 * This service evaluates sessions against the {@link SessionProperties} contained in
 * the index. The result is the local result, merged with the result from
 * peers.
 *
 */
@Immutable
public final class SessionFetchService implements Service {

    /**
     * Sorts local clients by their $StartTime property in ascending order, so the local list is in
     * start-time order before it reaches the merger.
     */
    private static final Comparator<Client> SESSION_COMPARATOR =
            Comparator.comparing(client -> client.getSessionProperties().getProperty("$StartTime"));

    /**
     * Index of local sessions, used both to parse the filter and to evaluate it.
     */
    private final SessionIndex theSessionIndex;
    /**
     * Sends the request to peers and feeds their replies through the merger.
     */
    private final SessionFetchClusteringStrategy theClusteringStrategy;

    /**
     * Checked by the typed overload; the untyped overload checks BRIDGE_PERMISSIONS, which holds
     * the same single permission.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param sessionIndex The index that stores the properties of all local
     *                       sessions.
     * @param clusteringStrategy How to merge the result from peers.
     */
    public SessionFetchService(
            final SessionIndex sessionIndex,
            final SessionFetchClusteringStrategy clusteringStrategy) {

        theSessionIndex = sessionIndex;
        theClusteringStrategy = clusteringStrategy;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage<SessionFetchQueryResult> onRequest(
            final Object session,
            final SessionFetchQuery request) {

        // The check runs before the filter is parsed or any peer is contacted.
        AccessControl.check(PERMISSIONS);
        final String filter = request.getFilter();
        final Query<SessionProperties> query;
        try {
            query = theSessionIndex.parseQuery(filter);
        }
        catch (final ParseQueryException e) {
            // A bad filter ends the request here, with no peer invocation and no local evaluation.
            return CompletableFuture.completedFuture(new SessionFetchQueryResult(e.getErrors()));
        }

        // This same Merger instance is given to the peer invocation and later used for finalise,
        // so both ends share its state for this request.
        final SessionFetchQueryResult.Merger merger = new SessionFetchQueryResult.Merger(request);
        // Started before the local stream so that peer work overlaps with local evaluation.
        final CompletableFuture<SessionFetchQueryResult> clusterFuture =
                theClusteringStrategy.invokeOnPeers(request, merger);

        final Set<String> requestedProperties = request.getRequestedProperties();
        // distinct drops any client that the index stream yields more than once, so each local
        // session appears once in the list.
        final List<SessionFetchQueryResult.SessionInfo> selected = theSessionIndex
                .evaluateClientsToStream(query)
                .distinct()
                .sorted(SESSION_COMPARATOR)
                .map(s -> createSessionInfo(s, requestedProperties))
                .collect(Collectors.toList());

        // The second argument is the full local match count, taken before the request's
        // constraints are applied.
        SessionFetchQueryResult localResult = request.constrainedResult(selected, selected.size());
        // finalise runs only when the peer future completes; if that future fails, thenApply
        // passes the failure on and the local result is not returned.
        return clusterFuture.thenApply(r -> merger.finalise(r, localResult));
    }


    /**
     * A null requestedProperties means all properties. Those are copied into a new HashMap so that
     * the later remove acts on a private map. For a non-null set, the map from getProperties is
     * changed directly.
     */
    private static SessionFetchQueryResult.SessionInfo createSessionInfo(Client client, Set<String> requestedProperties) {
        SessionProperties sessionProperties = client.getSessionProperties();

        final Map<String, String> properties;
        if (requestedProperties == null) {
            properties = new HashMap<>(sessionProperties.getAllProperties());
        } else {
            properties = sessionProperties.getProperties(requestedProperties);
        }

        // $StartTime is dropped even when it was requested, because SessionInfo carries it as a
        // separate field.
        properties.remove("$StartTime");

        // The start time is parsed with Long.valueOf, so a property value of "1500" becomes 1500L.
        // A value that is not numeric throws NumberFormatException.
        return new SessionFetchQueryResult.SessionInfo(
            Long.valueOf(sessionProperties.getProperty("$StartTime")),
            properties);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point. It checks BRIDGE_PERMISSIONS, then casts the request, which throws
     * ClassCastException if the request is not a SessionFetchQuery. The typed overload then checks
     * PERMISSIONS again.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage onRequest(Object session, Object request) {
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(session, (SessionFetchQuery) request);
    }
}
