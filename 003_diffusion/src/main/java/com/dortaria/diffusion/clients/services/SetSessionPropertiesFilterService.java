/*
 * Merges and removes session properties on every session that matches a filter, here and on
 * cluster peers, and reports how many matched. The caller needs both VIEW_SESSION and
 * MODIFY_SESSION. The filter is parsed first, and parse errors are returned without forwarding
 * anything. Otherwise the request goes to peers while each local match has its properties updated.
 * Once the peer future completes, the reply adds the local count to the peers' count.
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
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service to set properties on sessions locally and cluster-wide, filtered by some query.
 */
@Immutable
public final class SetSessionPropertiesFilterService implements CommandService {
  /**
   * Parses the filter and streams the matching sessions that this node updates.
   */
  private final SessionIndex sessionIndex;
  /**
   * Sends the unchanged request to peers and yields their match count as a future.
   */
  private final SessionFilterClusteringStrategy clusteringStrategy;

  private static final ImmutableEnumSet typedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.MODIFY_SESSION);
  private static final ImmutableEnumSet untypedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.MODIFY_SESSION);
  private static final boolean permissionsTransformed = true;

  /**
   * Set properties on client sessions.
   *
   * @param sessionIndex the index used to find matching sessions ({@link SessionIndex}).
   * @param clusteringStrategy a strategy for invoking this services on remote nodes
   */
  public SetSessionPropertiesFilterService(SessionIndex sessionIndex,
                                           SessionFilterClusteringStrategy clusteringStrategy) {
    this.sessionIndex = sessionIndex;
    this.clusteringStrategy = clusteringStrategy;
  }

  @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
  public void onRequest(Object session,
                         SetSessionPropertiesFilterRequest request,
                         ServiceCallback<CountOrParserErrors> callback) {
    AccessControl.check(typedRequestPermissions);
    Query<SessionProperties> query;

    try {
      // A filter error returns before peers are invoked, so no node changes any property.
      query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
    }
    catch (ParseQueryException e) {
      callback.respond(new CountOrParserErrors(e.getErrors()));
      return;
    }

    // Started before the local update so peers work in parallel with this node.
    CompletableFuture<Integer> remoteResult =
        clusteringStrategy.invokeOnPeers(CommonServices.SET_SESSION_PROPERTIES_FILTER, request);

    // Matches are not looked up as internal clients here, so every distinct match is both updated
    // and counted; each update receives the parsed query along with the sets of properties to
    // overwrite and to remove.
    long localMatches = sessionIndex
        .evaluateClientSessionsToStream(query)
        .distinct()
        .peek(client -> client.setSessionProperties(
            query,
            request.getOverwriteProperties(),
            request.getRemoveProperties()))
        .count();

    // Math.toIntExact throws if the local count exceeds the int range; for example 3 local and 5
    // remote matches give 8.
    remoteResult.thenAccept(remoteCount ->
            callback.respond(
                new CountOrParserErrors(Math.toIntExact(localMatches) + remoteCount)));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
  public void onRequest(Object controlClient,
                        Object request,
                        ServiceCallback callback) {
    AccessControl.check(untypedRequestPermissions);
    // The cast follows the permission check, so a request of another type fails with
    // ClassCastException before any work.
    onRequest(controlClient, (SetSessionPropertiesFilterRequest) request, callback);
  }
}
