/*
 * Answers a request for the metrics of one measured entity class on a named cluster member. The
 * generic onRequest casts the request and calls the typed one. That method checks the view-server
 * permission, asks the MetricsServices delegate to fetch the metrics, and completes the callback
 * once the fetch completes.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Command service that fetches the metrics of a measured entity class.
 */
@Immutable
public final class GetMeasuredEntityClassMetricsService
    implements com.dortaria.diffusion.command.receiver.CommandService {

    /**
     * Used only for failures that are not ErrorReasonException, so those get a log entry as well
     * as a failed callback.
     */
    private static final Logger LOG = I18nLogger.getLogger(GetMeasuredEntityClassMetricsService.class);

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final MetricsServices delegate;

    /**
     * Constructor.
     *
     * @param delegate the delegate for handling the service
     */
    public GetMeasuredEntityClassMetricsService(MetricsServices delegate) {
        this.delegate = delegate;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        Object session,
        MeasuredEntityClassMetricsRequest request,
        ServiceCallback<MeasuredEntityClassMetrics> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        delegate
            .fetchMetrics(session, request)
            .whenComplete((result, exception) -> {
                // A non-null result is the only success path; a completion with a null result and
                // no exception falls through to the final branch and is reported as a
                // communication failure.
                if (result != null) {
                    callback.respond(result);
                } else if (exception instanceof ErrorReasonException) {
                    // An ErrorReasonException carries its own reason, which is passed on unchanged
                    // with a message naming the requested server.
                    callback.fail(
                        ((ErrorReasonException)exception).getErrorReason(),
                        "Failed to fetch metrics for specified cluster member '" + request.getServerName() + "'.");
                } else {
                    // Other failures are logged with the full request and mapped to
                    // COMMUNICATION_FAILURE, with the same client message as the branch above.
                    LOG.error("Encountered unexpected exception while fetching metrics for request " + request, exception);
                    callback.fail(
                        ErrorReason.COMMUNICATION_FAILURE,
                        "Failed to fetch metrics for specified cluster member '" + request.getServerName() + "'.");
                }
            });
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public void onRequest(Object session, Object request, CommandService.ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        onRequest(session, (MeasuredEntityClassMetricsRequest) request, callback);
    }
}
