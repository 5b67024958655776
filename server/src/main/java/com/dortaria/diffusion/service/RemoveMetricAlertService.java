package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service to remove alerts on statistics.
 *
 */
@Immutable
public class RemoveMetricAlertService implements Service {

    /**
     * Only CONTROL_SERVER is needed, matching the annotations on both handlers.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services the services used by the session.
     */
    public RemoveMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    /**
     * Invoked when a session invokes this service. Ensure
     * that the session has permission to control the server.
     * Remove the alert on statistics.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<Void> onRequest(SessionDescription session, String name) {
        // The check runs before the alert is removed, so a direct call to this typed method is
        // also checked.
        AccessControl.check(REQUIRED_PERMISSIONS);
        return services.removeMetricAlert(session, name);
    }

    /**
     * Checks the permission, then casts the arguments and delegates to the
     * typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object name) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The permission is checked again before the casts, which throw ClassCastException if the
        // arguments have other types.
        return onRequest((SessionDescription) session, (String) name);
    }
}
