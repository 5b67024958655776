/*
 * Applies property overwrites and removals to one session identified by id, and reports which keys
 * changed and which were added. The caller needs VIEW_SESSION and MODIFY_SESSION. A session on
 * this node is updated directly, and its returned map is split into the two parts of the result.
 * Otherwise a peer is asked through the clustering strategy, and its result is passed back
 * unchanged. Any exceptional completion of the peer call is logged and reported as
 * NO_SUCH_SESSION.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Service to set properties on sessions.
 */
@Immutable
public final class SetSessionPropertiesService implements CommandService {
  /** Logger for this class. */
  private static final I18nLogger LOG = I18nLogger.getLogger(SetSessionPropertiesService.class);

  private final ClientSessions clientSessions;
  /**
   * Used only when the session is not local; its future carries a ready-made result from the peer.
   */
  private final SetSessionPropertiesClusteringStrategy remoteStrategy;

  private static final ImmutableEnumSet typedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.MODIFY_SESSION);
  private static final ImmutableEnumSet untypedRequestPermissions =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.MODIFY_SESSION);
  private static final boolean permissionsTransformed = true;

  /**
   * Create service.
   *
   * @param clientSessions the client session manager
   * @param remoteStrategy a clustering strategy for invoking this service remotely.
   */
  public SetSessionPropertiesService(ClientSessions clientSessions,
                                     SetSessionPropertiesClusteringStrategy remoteStrategy) {
    this.clientSessions = clientSessions;
    this.remoteStrategy = remoteStrategy;
  }

  @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.VIEW_SESSION})
  public void onRequest(Object controlClient,
                         SetSessionPropertiesRequest request,
                         ServiceCallback<SetSessionPropertiesResult> callback) {
    AccessControl.check(typedRequestPermissions);
    SessionId sessionId = request.getSessionId();

    // A null lookup means the session is not hosted here, and the peer path is taken.
    InternalClient client = clientSessions.getInternalClient(sessionId);
    if (client != null) {
      // There is a specific client on this node
      Map<String, String> result =
          client.setSessionProperties(request.getOverwriteProperties(), request.getRemoveProperties());
      Map<String, String> changed = new HashMap<>();
      List<String> added = new ArrayList<>();

      // For example, a returned map of {a=1, b=null} gives changed {a=1} and added [b].
      result.forEach((k, v) -> {
        if (v == null) {
          added.add(k);
        }
        else {
          changed.put(k, v);
        }
      });

      callback.respond(SetSessionPropertiesResult.createResult(changed, added));
    }
    else {
      // whenComplete sees both outcomes: a normal result is forwarded unchanged, while any
      // exception becomes a NO_SUCH_SESSION failure.
      remoteStrategy.invokeOnPeer(request).whenComplete((r, e) -> {
        if (e == null) {
          callback.respond(r);
        }
        else {
          // The text is formatted once so that the log entry and the failure carry the same
          // message.
          I18nLogger.Translation translation = I18nUtils.formatMessage(
              "CLIENTS_SET_SESSION_PROPERTIES_SERVICE_UNKNOWN",
              controlClient,
              sessionId);

          LOG.info(translation);
          callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
        }
      });
    }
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
    // The cast runs after the permission check, so a request of another type raises
    // ClassCastException before any lookup.
    onRequest(controlClient, (SetSessionPropertiesRequest) request, callback);
  }
}
