/*
 * Changes the queue conflation setting of every client session that matches a session filter, on
 * this node and on its cluster peers, and reports how many were changed. A request first passes a
 * MODIFY_SESSION check, and then the filter is parsed. A parse failure is answered at once with
 * the parser errors, and nothing is changed or forwarded. Otherwise the same request is sent to
 * peers through the clustering strategy while local matches are updated. The reply waits for the
 * peers' count and adds the local one to it. The untyped entry point casts its arguments and
 * delegates to the typed one.
 */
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
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service to set client queue conflation for sessions matching a filter.
 */
@Immutable
public final class SetClientQueueConflationFilterService implements CommandService {
  /**
   * Parses the filter and streams the descriptions of matching sessions that are updated and
   * counted here.
   */
  private final SessionIndex sessionIndex;
  private final ClientSessions clientSessions;
  /**
   * Forwards the unchanged request to peer nodes and supplies their count as a future.
   */
  private final SessionFilterClusteringStrategy remoteStrategy;

  private static final ImmutableEnumSet typedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  private static final ImmutableEnumSet untypedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  private static final boolean permissionsTransformed = true;

  /**
   * Create service.
   *
   * @param sessionIndex the index used to find matching sessions
   * @param clientSessions the client session manager
   * @param remoteStrategy a strategy for invoking this services on remote nodes
   */
  public SetClientQueueConflationFilterService(
      SessionIndex sessionIndex,
      ClientSessions clientSessions,
      SessionFilterClusteringStrategy remoteStrategy) {
    this.sessionIndex = sessionIndex;
    this.clientSessions = clientSessions;
    this.remoteStrategy = remoteStrategy;
  }

  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                         Object caller,
                         SetClientQueueConflationFilterRequest command,
                         ServiceCallback<CountOrParserErrors> callback) {
    AccessControl.check(typedRequestPermissions);
    Query<SessionProperties> query;

    try {
      // Parsing comes before anything is forwarded, so a malformed filter leaves every node
      // untouched and only its errors are returned.
      query = sessionIndex.parseQueryExcludingRemote(command.getFilter());
    }
    catch (ParseQueryException pqe) {
      callback.respond(new CountOrParserErrors(pqe.getErrors()));
      return;
    }

    // Peers are invoked before the local work so both proceed together; the local query excludes
    // remote sessions, which are left to the peers this call reaches.
    CompletableFuture<Integer> remoteResult =
        remoteStrategy.invokeOnPeers(CommonServices.SET_CLIENT_CONFLATION_FILTER, command);

    // distinct drops repeated descriptions so a session is changed and counted once, and ids with
    // no internal client here are filtered out and not counted; for example matches A, A and B,
    // where B has no client, give a local count of one.
    long localCount = sessionIndex
        .evaluateClientSessionsToStream(query)
        .distinct()
        .map(SessionDescription::getSessionId)
        .map(clientSessions::getInternalClient)
        .filter(client -> client != null)
        .peek(client -> client.setConflation(command.getConflate()))
        .count();

    // The reply is built only when the peer future completes normally, and Math.toIntExact throws
    // if the local count does not fit an int; with 4 remote and 2 local matches the reply carries
    // 6.
    remoteResult.thenAccept(remoteCount ->
            callback.respond(
                new CountOrParserErrors(remoteCount + Math.toIntExact(localCount))));
  }

  @Override
  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                        Object caller,
                        Object command,
                        ServiceCallback callback) {
    AccessControl.check(untypedRequestPermissions);
    // The cast runs after the permission check, so a command of another type raises
    // ClassCastException before any parsing or forwarding.
    onRequest(caller, (SetClientQueueConflationFilterRequest) command, callback);
  }
}
