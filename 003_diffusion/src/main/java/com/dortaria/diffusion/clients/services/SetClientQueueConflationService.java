/*
 * Sets or clears queue conflation for one session identified by id. After the MODIFY_SESSION
 * check, a session hosted on this node is changed directly, logged and answered at once. Otherwise
 * the request is passed to a peer through the clustering strategy. A true peer result is answered
 * with success, while false is logged and failed as NO_SUCH_SESSION with the translated message
 * text.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service to set client queue conflation.
 */
@Immutable
public final class SetClientQueueConflationService
    implements CommandService<SetClientQueueConflationRequest, Void, Object> {

  /** Logger for this class. */
  private static final I18nLogger LOG = I18nLogger.getLogger(SetClientQueueConflationService.class);

  /**
   * Consulted first; a null lookup sends the request to the cluster instead.
   */
  private final ClientSessions clientSessions;

  /**
   * Used only when the session is not local; its future yields whether a peer applied the change.
   */
  private final SessionIdClusteringStrategy remoteStrategy;

  private static final ImmutableEnumSet permissions =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

  /**
   * Create service.
   *
   * @param clientSessions client session holding structure.
   * @param remoteStrategy a clustering strategy for invoking this service remotely.
   */
  public SetClientQueueConflationService(
      ClientSessions clientSessions,
      SessionIdClusteringStrategy remoteStrategy) {
    this.clientSessions = clientSessions;
    this.remoteStrategy = remoteStrategy;
  }

  @Override
  @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
  public void onRequest(
                        Object controlClient,
                        SetClientQueueConflationRequest command,
                        ServiceCallback<Void> callback) {
    AccessControl.check(permissions);
    SessionId sessionId = command.getSessionId();
    // A null client means the session is not hosted on this node.
    InternalClient client = clientSessions.getInternalClient(sessionId);
    boolean conflates = command.getConflate();
    if (client != null) {
      // There is a specific client on this node
      LOG.info("CLIENTS_SET_CLIENT_CONFLATION_SERVICE", controlClient, sessionId, conflates);
      client.setConflation(conflates);
      callback.respond(null);
    }
    else {
      // The callback is answered asynchronously from the peer future's result, not on the calling
      // thread.
      remoteStrategy
          .invokeOnPeer(CommonServices.SET_CLIENT_CONFLATION, command)
          .thenAccept (r -> {
            // The result is unboxed here, so true means a peer found the session and applied the
            // setting.
            if (r) {
              callback.respond(null);
            }
            else {
              // The message is formatted once so that the log entry and the failure detail carry
              // the same text.
              I18nLogger.Translation translation = I18nUtils.formatMessage(
                  "CLIENTS_SET_CLIENT_CONFLATION_SERVICE_UNKNOWN",
                  controlClient,
                  sessionId,
                  conflates);

              LOG.info(translation);
              callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
            }
          });
    }
  }

  @Override
  public String toString() {
    // Returns just the simple class name, for example SetClientQueueConflationService.
    return getClass().getSimpleName();
  }
}
