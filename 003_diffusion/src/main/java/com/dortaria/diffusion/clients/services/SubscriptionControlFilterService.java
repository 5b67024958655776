/*
 * Subscribes every session on this node that matches a session filter to a topic selector, and
 * reports how many were subscribed. Checks run in a fixed order. MODIFY_SESSION is checked first.
 * Then the selector is parsed and SELECT_TOPIC is checked against its path prefix. Finally the
 * filter is parsed. A malformed selector fails the request with COMMUNICATION_FAILURE, and a
 * malformed filter is answered with its parser errors. No session is changed until both pass.
 * Nothing here is sent to cluster peers.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Service to subscribe sessions matching a filter to topics.
 */
@Immutable
public final class SubscriptionControlFilterService implements CommandService {
  /**
   * Parses the filter and returns the matching sessions on this node as a set.
   */
  private final SessionIndex sessionIndex;
  /**
   * Turns a selector expression into an InternalTopicSelector; an IllegalArgumentException from it
   * is treated as a malformed expression.
   */
  private final ServerTopicSelectorParser topicSelectorParser;

  private static final ImmutableEnumSet modifySessionPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  /**
   * Checked against a path, not globally, which is why a separate set is kept for SELECT_TOPIC.
   */
  private static final ImmutableEnumSet selectTopicPermissions =
      ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
  private static final ImmutableEnumSet untypedModifySessionPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  private static final boolean permissionsTransformed = true;

  /**
   * Sets the session index and topic selector parser references.
   *
   * @param sessionIndex A service to find client sessions
   * @param topicSelectorParser A service to parse topic selectors
   */
  public SubscriptionControlFilterService(
                            SessionIndex sessionIndex,
                            ServerTopicSelectorParser topicSelectorParser) {
    this.sessionIndex = sessionIndex;
    this.topicSelectorParser = topicSelectorParser;
  }

  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                         ClientSession session,
                         SessionFilterAndTopicSelector request,
                         ServiceCallback<CountOrParserErrors> callback) {
    AccessControl.check(modifySessionPermissions);
    InternalTopicSelector selector;

    try {
      // The selector is checked before the filter is parsed, so a selector error is reported even
      // when the filter is also invalid; checkSelectTopic returns its argument, which lets parsing
      // and checking share one expression inside the try.
      selector = checkSelectTopic(topicSelectorParser.parse(request.getSelectorExpression()));
    }
    catch (IllegalArgumentException e) {
      // The parser's exception message becomes the failure detail.
      callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
      return;
    }

    Query<SessionProperties> query;

    try {
      query = sessionIndex.parseQueryExcludingRemote(request.getSessionFilter());
    }
    catch (ParseQueryException e) {
      // Filter errors are a normal response, not a failure, and no session has been subscribed at
      // this point.
      callback.respond(new CountOrParserErrors(e.getErrors()));
      return;
    }

    // Because the result is a set, each matching session appears once and is subscribed once.
    Set<ClientSession> matches = sessionIndex.evaluateClientSessions(query);

    for (ClientSession match : matches) {
      match.subscribe(selector);
    }

    // The count is the size of the set, zero when nothing matched, and it covers local sessions
    // only.
    callback.respond(new CountOrParserErrors(matches.size()));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Check that session has permission to subscribe to path or selector.
   *
   * @param selector the topic selector.
   */
  @PathPermissions(value = PathPermission.SELECT_TOPIC, path = "$1.getPathPrefix()")
  private static InternalTopicSelector checkSelectTopic(InternalTopicSelector selector) {
    // The permission is checked against the selector's path prefix, the same path that the
    // annotation names.
    AccessControl.check(selectTopicPermissions, selector.getPathPrefix());
    return selector;
  }

  @Override
  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                        Object session,
                        Object request,
                        ServiceCallback callback) {
    AccessControl.check(untypedModifySessionPermissions);
    // Both casts follow the check, and the caller object must be a ClientSession here, unlike the
    // other services, which take any Object.
    onRequest((ClientSession) session, (SessionFilterAndTopicSelector) request, callback);
  }
}
