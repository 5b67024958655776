/*
 * Serves server metrics requests for sessions holding VIEW_SERVER permission. The generic
 * onRequest checks the permission, casts the request to SerializableMetricsRequest and hands it to
 * the typed overload. That overload checks the permission again and binds the callback to the
 * future that the backend's fetchMetrics returns, so the reply arrives whenever that future
 * completes.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

/**
 * Returns the current metrics data about the server.
 *
 */
public final class GetMetricsService implements CommandService {
  // Permissions required for each request
  private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
      ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

  private final PrometheusMetricsServices services;

  /**
   * Constructor.
   *
   * @param services the access to the backend services
   */
  public GetMetricsService(PrometheusMetricsServices services) {
    this.services = services;
  }

  @GlobalPermissions(GlobalPermission.VIEW_SERVER)
  public void onRequest(
      Object session,
      SerializableMetricsRequest request,
      ServiceCallback<MetricsResultImpl> callback) {
    AccessControl.check(VIEW_SERVER_PERMISSIONS);
    // The callback is tied to the future rather than answered here, so a failed future, such as a
    // routing error, reaches the caller.
    callback.bind(services.fetchMetrics(request));
  }

  @Override
  @GlobalPermissions(GlobalPermission.VIEW_SERVER)
  public void onRequest(
      Object session,
      Object request,
      ServiceCallback callback) {
    AccessControl.check(VIEW_SERVER_PERMISSIONS);
    // A request of any other type throws ClassCastException here, after the permission check has
    // passed.
    onRequest(session, (SerializableMetricsRequest) request, callback);
  }
}
