/*
 * Serves metrics requests by checking for the VIEW_SERVER global permission and then handing the
 * request to PrometheusMetricsServices.fetchMetrics, whose completion stage is returned unchanged.
 * The untyped onRequest performs the same check, then casts the request and calls the typed
 * overload, so on that path the check runs twice before any metrics are fetched.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import java.util.concurrent.CompletionStage;

/**
 * Service for {@link SerializableMetricsRequest}.
 *
 */
public final class GetMetricsService implements Service {
    private final PrometheusMetricsServices services;
    /**
     * Shared by both onRequest overloads as the argument to AccessControl.check.
     */
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Create a new instance.
     * @param services implementation of the services.
     */
    public GetMetricsService(PrometheusMetricsServices services) {
        this.services = services;
    }

    /**
     * Handle a request to retrieve metrics.
     *
     * @param session the session; unused.
     * @param request the request.
     * @return the result.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<MetricsResultImpl> onRequest(
            Object session,
            SerializableMetricsRequest request) {
        // The check is made before fetchMetrics is called, so no fetch starts unless it returns
        // normally.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        return services.fetchMetrics(request);
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // A request that is not a SerializableMetricsRequest fails here with a ClassCastException,
        // after the permission check.
        return onRequest(session, (SerializableMetricsRequest) request);
    }
}
