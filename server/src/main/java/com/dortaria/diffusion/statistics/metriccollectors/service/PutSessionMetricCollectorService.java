package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Request to store a collector.
 *
 */
@Immutable
@SuppressWarnings({ "PMD.SingularField", "PMD.UnusedPrivateField" })
public final class PutSessionMetricCollectorService implements Service {

    /**
     * Service target.
     */
    private final SessionMetricCollectorServices services;

    /**
     * Request permissions.
     */
    private static final ImmutableEnumSet REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Object request permissions.
     */
    private static final ImmutableEnumSet OBJECT_REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Permissions transformed.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param services the service target
     */
    public PutSessionMetricCollectorService(
            SessionMetricCollectorServices services) {
        // Holds the target that stores session metric collectors.
        this.services = services;
    }

    /**
     * The service code.
     *
     * @param session the requesting session
     * @param collector the collector
     * @return the completion stage
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage<ErrorReportList> onRequest(
            SessionDescription session,
            Metrics.SessionMetricCollector collector) {
        // Requires CONTROL_SERVER, since storing a collector changes server state. This set must
        // match the annotation on this method.
        AccessControl.check(REQUEST_PERMISSIONS);
        // The stage comes straight from the target and completes with an error report list.
        // Validation outcomes arrive through it, not as exceptions here.
        return services.put(session, collector);
    }

    /**
     * Casts the request arguments and delegates to the typed service code.
     *
     * @param session the session that issued the request
     * @param collector the request content
     * @return the completion stage
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object collector) {
        // The untyped entry point checks CONTROL_SERVER itself before delegating, so the typed
        // method checks again. Both permission sets and both annotations must stay equal.
        AccessControl.check(OBJECT_REQUEST_PERMISSIONS);
        // The arguments must be a SessionDescription and a SessionMetricCollector. Any other type
        // fails with ClassCastException.
        return onRequest(
                (SessionDescription) session,
                (Metrics.SessionMetricCollector) collector);
    }
}
