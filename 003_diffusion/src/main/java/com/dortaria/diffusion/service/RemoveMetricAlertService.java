/*
 * Removes a named metric alert on request: the untyped CommandService entry point casts its
 * arguments and calls the typed onRequest, and both check the CONTROL_SERVER global permission
 * before passing the result of MetricAlertServices.removeMetricAlert to the callback.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service to remove metric alerts.
 * <P>
 * Instances of this class are thread-safe.
 */
@Immutable
public class RemoveMetricAlertService implements CommandService {

    /**
     * Checked in both entry points, so a call through the untyped method checks it twice.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services Service used to remove the alert.
     */
    public RemoveMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    /**
     * Removes the named metric alert.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            String name,
            ServiceCallback<Void> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The session is not used; the callback is bound to whatever outcome removeMetricAlert
        // returns.
        callback.bind(services.removeMetricAlert(name));
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object name, ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The casts throw ClassCastException if the arguments are not a SessionDescription and a
        // String.
        onRequest((SessionDescription) session, (String) name, callback);
    }

}
