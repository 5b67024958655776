package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service to retrieve the topic selections of a client.
 */
@Immutable
public final class GetSelectorsService implements Service {

    /*
     * The client services.
     */
    private final ClientServices theClientServices;

    /**
     * Permissions checked by the typed request handler.
     */
    private static final ImmutableEnumSet PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Permissions checked by the untyped request handler.
     */
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * Marks the class as already processed by the permission annotations
     * transformer.
     */
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Creates a {@code GetSelectorsService}.
     *
     * @param clientServices the client services
     */
    public GetSelectorsService(
            final ClientServices clientServices) {
        theClientServices = clientServices;
    }

    /**
     * The typed handler, also reached from the untyped entry point after that entry point's own
     * check.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage<GetSelectorsResult> onRequest(
            final Object client,
            final GetSelectorsRequest command) {
        // VIEW_SESSION is checked before the request is handed to the client services.
        AccessControl.check(PERMISSIONS);
        // The whole command is passed through, and the stage from getTopicSelections is returned
        // unchanged, including any failure.
        return theClientServices.getTopicSelections(command);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point, delegating to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public CompletionStage onRequest(Object client, Object request) {
        // VIEW_SESSION is checked here and again in the typed handler. Any request other than a
        // GetSelectorsRequest fails the cast with ClassCastException.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(client, (GetSelectorsRequest) request);
    }
}
