/*
 * Sets a metric alert on request: the untyped CommandService entry point casts its arguments and
 * calls the typed onRequest, and both check the CONTROL_SERVER global permission before the
 * request's name and specification go to MetricAlertServices.setMetricAlert, whose result is bound
 * to the callback.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service to set metric alerts.
 * <P>
 * Instances of this class are thread-safe.
 */
@Immutable
public final class SetMetricAlertService implements CommandService {

    /**
     * Checked in both entry points, so a call through the untyped method checks it twice.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services Services used to set the metric alert.
     */
    public SetMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    /**
     * Sets the metric alert described by the request.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            SetMetricAlertRequest command,
            ServiceCallback<SetMetricAlertResult> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Unlike removal, the calling session is passed on together with the name and
        // specification taken from the request.
        callback.bind(
                services.setMetricAlert(session, command.getName(), command.getSpecification()));
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The casts throw ClassCastException if the arguments are not a SessionDescription and a
        // SetMetricAlertRequest.
        onRequest((SessionDescription) session, (SetMetricAlertRequest) command, callback);
    }

}
