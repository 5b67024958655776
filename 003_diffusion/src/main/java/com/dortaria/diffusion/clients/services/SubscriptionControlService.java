/*
 * Subscribes one session, identified by id, to a topic selector. After the MODIFY_SESSION check,
 * the session is looked up on this node. If it is absent, the request fails with NO_SUCH_SESSION,
 * and the selector is never parsed or checked. Otherwise the selector is parsed, SELECT_TOPIC is
 * checked on its path prefix, and the session is subscribed, with a parse error reported as
 * COMMUNICATION_FAILURE. No clustering strategy is used, so a session hosted on another node is
 * reported as missing.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} to handle requests to subscribe sessions to topics.
 */
@Immutable
public final class SubscriptionControlService implements CommandService {
  /**
   * Finds only sessions hosted on this node, so the lookup decides whether the request can
   * proceed.
   */
  private final ClientSessions sessions;
  private final ServerTopicSelectorParser topicSelectorParser;

  private static final ImmutableEnumSet modifySessionPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  private static final ImmutableEnumSet selectTopicPermissions =
      ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
  private static final ImmutableEnumSet untypedModifySessionPermissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
  private static final boolean permissionsTransformed = true;

  /**
   * Sets the client session manager and topic selector parser references.
   *
   * @param manager The client session manager
   * @param topicSelectorParser The topic selector parser.
   */
  public SubscriptionControlService(
                                    ClientSessions manager,
                                    ServerTopicSelectorParser topicSelectorParser) {
    this.sessions = manager;
    this.topicSelectorParser = topicSelectorParser;
  }

  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                         ClientSession session,
                         SubscriptionRequest request,
                         ServiceCallback<Void> callback) {
    AccessControl.check(modifySessionPermissions);
    // The lookup comes before parsing, so a missing session is reported first even when the
    // selector is also malformed.
    InternalClient client = sessions.getInternalClient(request.getSessionId());

    if (client != null) {
      String selectorExpression = request.getSelectorExpression();
      InternalTopicSelector selector;

      try {
        // checkSelectTopic returns its argument, so parsing and the permission check sit in one
        // expression inside the try.
        selector = checkSelectTopic(topicSelectorParser.parse(selectorExpression));
      }
      catch (IllegalArgumentException e) {
        // The parser's exception message becomes the failure detail, and the session is left
        // unsubscribed.
        callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
        return;
      }

      // Reached only when the session exists and the selector parsed and passed its check.
      client.subscribe(selector);
      callback.respond(null);
    }
    else {
      // The failure detail embeds the string form of the requested id.
      callback.fail(ErrorReason.NO_SUCH_SESSION,
          "Requested session " + request.getSessionId() + " does not exist");
    }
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
    // Both casts follow the check, so a caller that is not a ClientSession raises
    // ClassCastException before any lookup.
    onRequest((ClientSession) session, (SubscriptionRequest) request, callback);
  }
}
