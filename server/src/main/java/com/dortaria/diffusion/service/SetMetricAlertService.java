package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service to set alerts on statistics.
 *
 */
@Immutable
public final class SetMetricAlertService implements Service {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services the services used by the session.
     */
    public SetMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    /**
     * Invoked when a session invokes this service. Ensure
     * that the session has permission to control the server.
     * Add an alert on statistics.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<SetMetricAlertResult> onRequest(
        SessionDescription session,
        SetMetricAlertRequest command) {
        // The check runs before the alert is set, so a direct call to this typed method is also
        // checked.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Only the name and the specification are taken from the request, along with the calling
        // session.
        return services.setMetricAlert(session, command.getName(), command.getSpecification());
    }

    /**
     * Checks the permission, then casts the arguments and delegates to the
     * typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object command) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The permission is checked before the casts, which throw ClassCastException if the
        // arguments have other types.
        return onRequest((SessionDescription) session, (SetMetricAlertRequest) command);
    }
}
