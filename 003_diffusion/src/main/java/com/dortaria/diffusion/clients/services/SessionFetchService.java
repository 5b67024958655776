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
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Returns a result set of sessions matching the supplied selector.
 *
 */
@Immutable
public final class SessionFetchService implements CommandService {

    private final SessionIndex theSessionIndex;

    private final SessionFetchClusteringStrategy theClusteringStrategy;

    /**
     * StartTime order.
     */
    private static final Comparator<Client> SESSION_COMPARATOR = Comparator.comparing(
            client -> client.getSessionProperties().getProperty("$StartTime"));

    /**
     * Permissions checked on entry to the typed request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_11 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Permissions checked on entry to the untyped request handler.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_12 =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Marks the class as processed by the permission annotations transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param sessionIndex the session index for query evaluation
     * @param clusteringStrategy
     *            strategy for invoking the command on other peers
     *
     */
    public SessionFetchService(SessionIndex sessionIndex,
            SessionFetchClusteringStrategy clusteringStrategy) {

        theSessionIndex = sessionIndex;
        theClusteringStrategy = clusteringStrategy;
    }

    /**
     * Service on the input request.
     *
     * @param controlClient
     *            (ignored)
     * @param request
     *            the service request
     * @param callback
     *            callback to receive result
     *
     */
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(@SuppressWarnings("unused") final Object controlClient,
            SessionFetchQuery request,
            final ServiceCallback<SessionFetchQueryResult> callback) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_11);

        final String filter = request.getFilter();

        final Query<SessionProperties> query;
        // A filter that does not parse is answered with a result carrying the parse errors rather
        // than a failure, and no peer is asked.
        try {
            query = theSessionIndex.parseQuery(filter);
        }
        catch (ParseQueryException exception) {
            callback.respond(new SessionFetchQueryResult(exception.getErrors()));
            return;
        }

        // Create merger for this command.
        final SessionFetchQueryResult.Merger merger = new SessionFetchQueryResult.Merger(request);
        // Invocation of peers
        final CompletableFuture<SessionFetchQueryResult> clusterFuture =
                theClusteringStrategy.invokeOnPeers(request, merger);

        // Do this while futures are outstanding
        final Set<String> requestedProperties = request.getRequestedProperties();
        // distinct drops a session returned more than once by the index, and the sort puts matches
        // in ascending $StartTime order before pagination.
        final List<SessionFetchQueryResult.SessionInfo> selected =
                theSessionIndex
            .evaluateClientsToStream(query)
            .distinct()
                .sorted(SESSION_COMPARATOR)
                .map(s -> createSessionInfo(s, requestedProperties))
                .collect(Collectors.toList());
        // Pre-format for local response with expected pagination applied
        final SessionFetchQueryResult localResult = request.constrainedResult(selected, selected.size());

        // Now we wait
        clusterFuture
                .thenAccept(result -> callback.respond(merger.finalise(result, localResult)));

    }

    /**
     * Transform the input client and session properties into a SessionInfo
     * data structure, which will be serialized and sent across the wire.
     *
     * @param session the client which holds the session properties
     * @param requestedProperties a set of the required properties
     * @return the matching session info element
     */
    private static SessionFetchQueryResult.SessionInfo createSessionInfo(Client session,
            Set<String> requestedProperties) {

        final SessionProperties sessionProperties = session.getSessionProperties();
        final Map<String, String> properties;
        // A null set means all properties. They are copied into a new HashMap, so the removal of
        // $StartTime below leaves the map from getAllProperties unaltered.
        if (requestedProperties == null) {
            properties =
                    new HashMap<>(sessionProperties.getAllProperties());
        }
        else {
            properties =
                    sessionProperties.getProperties(requestedProperties);
        }

        // StartTime is returned separately, not among the properties
        properties.remove("$StartTime");

        // $StartTime must hold a decimal number, for example "1500" becomes 1500L; any other text
        // makes new Long throw NumberFormatException.
        return new SessionFetchQueryResult.SessionInfo(
                new Long(sessionProperties.getProperty("$StartTime")),
                properties);
    }

    /**
     * @return Class name
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(Object controlClient, Object request, ServiceCallback callback) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_12);
        // The cast throws ClassCastException if the request is not a SessionFetchQuery.
        onRequest(controlClient, (SessionFetchQuery) request, callback);
    }
}
