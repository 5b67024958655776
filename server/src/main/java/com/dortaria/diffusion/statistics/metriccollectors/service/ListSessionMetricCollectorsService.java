package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Request to get a list of session metric collectors.
 *
 */
@Immutable
@SuppressWarnings({ "PMD.SingularField", "PMD.UnusedPrivateField" })
public final class ListSessionMetricCollectorsService implements Service {

    /**
     * Service target.
     */
    private final SessionMetricCollectorServices services;

    /**
     * Request permissions.
     */
    private static final ImmutableEnumSet REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Object request permissions.
     */
    private static final ImmutableEnumSet OBJECT_REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Permissions transformed.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param services the service target
     */
    public ListSessionMetricCollectorsService(
            SessionMetricCollectorServices services) {
        // Holds the target that supplies the session collector list.
        this.services = services;
    }

    /**
     * The service code.
     *
     * @param session the requesting session
     * @param command the command
     * @return the completion stage
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<SessionMetricCollectorList> onRequest(
            ClientSession session, Void command) {
        // Requires VIEW_SERVER before the collector list is read. This set must match the
        // annotation on this method.
        AccessControl.check(REQUEST_PERMISSIONS);
        // Completes immediately, wrapping whatever list getCollectors returns at this moment.
        return CompletableFuture.completedFuture(
                new SessionMetricCollectorList(services.getCollectors()));
    }

    /**
     * Casts the request arguments and delegates to the typed service code.
     *
     * @param session the session that issued the request
     * @param command the request content
     * @return the completion stage
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage onRequest(Object session, Object command) {
        // The untyped entry point checks VIEW_SERVER itself before delegating, so the typed method
        // checks again. Both permission sets and both annotations must stay equal.
        AccessControl.check(OBJECT_REQUEST_PERMISSIONS);
        // The command must be null because it is cast to Void. The session must be a
        // ClientSession. Any other type fails with ClassCastException.
        return onRequest((ClientSession) session, (Void) command);
    }
}
