package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service for listing metric alerts.
 *
 */
@Immutable
public final class ListMetricAlertsService implements Service {
    private final MetricAlertServices services;
    /**
     * Built once and shared by every request, since it holds only the fixed VIEW_SERVER
     * permission.
     */
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Create a new instance.
     * @param services implementation of the services.
     */
    public ListMetricAlertsService(MetricAlertServices services) {
        this.services = services;
    }

    /**
     * Handle a request to list the metric alerts currently defined.
     *
     * @param session the session; unused.
     * @param request the request.
     * @return the result.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<ListMetricAlertsResult> onRequest(Object session, Void request) {
        // The check is made here as well as in the untyped overload, so direct callers of this
        // method are also checked.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        return services.listMetricAlerts();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object request) {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // The request carries no data. Anything other than null fails this cast with
        // ClassCastException, and the permission is then checked again.
        return onRequest(session, (Void) request);
    }
}
