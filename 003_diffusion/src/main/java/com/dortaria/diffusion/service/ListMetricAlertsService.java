/*
 * Serves list-metric-alerts requests for sessions holding VIEW_SERVER permission. The generic
 * onRequest checks the permission and passes the request on as a Void command. The typed overload
 * checks again and binds the callback to the future from the backend's listMetricAlerts. The
 * command carries no data, so the request itself never affects the result.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} to handle list metric alerts requests.
 *
 */
@Immutable
public final class ListMetricAlertsService implements CommandService {
  // Permissions required for each request
  private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

  private final MetricAlertServices services;

  /**
   * Constructor.
   *
   * @param services the back end service to perform the back operations
   */
  public ListMetricAlertsService(MetricAlertServices services) {
    this.services = services;
  }

  @GlobalPermissions({GlobalPermission.VIEW_SERVER})
  public void onRequest(
      Object session,
      Void command,
      ServiceCallback<ListMetricAlertsResult> callback) {

    AccessControl.check(VIEW_SERVER_PERMISSIONS);
    // The reply comes from the bound future, so it is sent when listMetricAlerts completes.
    callback.bind(services.listMetricAlerts());
  }

  @Override
  @GlobalPermissions({GlobalPermission.VIEW_SERVER})
  public void onRequest(
      Object session,
      Object command,
      ServiceCallback callback) {

    AccessControl.check(VIEW_SERVER_PERMISSIONS);
    // No Void instances exist, so this cast succeeds only for null; any other command throws
    // ClassCastException.
    onRequest(session, (Void) command, callback);
  }
}
