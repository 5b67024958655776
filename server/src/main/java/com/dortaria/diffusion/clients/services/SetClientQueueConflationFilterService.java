package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The service which handles requests to set the conflation settings of
 * matching sessions. This service evaluates sessions against the {@link
 * SessionProperties} contained in the index. The result is an aggregate
 * of the local count and the count of matching sessions found on peers.
 *
 */
@Immutable
public final class SetClientQueueConflationFilterService implements Service {

    private final SessionIndex sessionIndex;
    private final ClientSessions clientSessions;
    private final SessionFilterClusteringStrategy remoteStrategy;

    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param sessionIndex The index that stores the properties of all local
     *                       sessions.
     * @param clientSessions The registry of local clientSessions.
     * @param remoteStrategy How to apply the request on peers and obtain their counts.
     */
    public SetClientQueueConflationFilterService(
        final SessionIndex sessionIndex,
        final ClientSessions clientSessions,
        final SessionFilterClusteringStrategy remoteStrategy) {
        this.sessionIndex = sessionIndex;
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage<CountOrParserErrors> onRequest(
        final Object caller,
        final SetClientQueueConflationFilterRequest command) {

        // Checked before parsing, so a refused caller changes no session, here or on peers.
        AccessControl.check(PERMISSIONS);
        final Query<SessionProperties> query;
        try {
            // Parsed with parseQueryExcludingRemote, not parseQuery. The local count is added to
            // the peers' count below.
            query = sessionIndex.parseQueryExcludingRemote(command.getFilter());
        }
        catch (final ParseQueryException pqe) {
            // On a parse error, no session is changed and peers are not asked.
            return CompletableFuture.completedFuture(new CountOrParserErrors(pqe.getErrors()));
        }

        // Peers receive the original command, not the parsed query.
        final CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
                CommonServices.SET_CLIENT_CONFLATION_FILTER,
                command);

        // Conflation is set inside peek, which runs only because count() visits every element.
        // distinct() leaves the size unknown, so count() cannot skip the pipeline. A terminal step
        // that needs no traversal would skip the update.
        final long localCount = sessionIndex
            .evaluateClientSessionsToStream(query)
            .distinct()
            .map(SessionDescription::getSessionId)
            .map(clientSessions::getInternalClient)
            .filter(Objects::nonNull)
            .peek(client -> client.setConflation(command.getConflate()))
            .count();

        // Math.toIntExact throws ArithmeticException if the local count exceeds int range. With 3
        // local and 5 peer matches, the result is 8.
        return remoteResult.thenApply(remoteCount -> new CountOrParserErrors(remoteCount + Math.toIntExact(localCount)));
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object caller, Object command) {
        AccessControl.check(BRIDGE_PERMISSIONS);
        // The cast throws ClassCastException for a request of any other type.
        return onRequest(caller, (SetClientQueueConflationFilterRequest) command);
    }
}
