/*
 * Replaces the server licence for a client that holds the CONTROL_SERVER global permission. Both
 * onRequest overloads check that permission before doing anything else. The untyped overload casts
 * its argument to IBytes and calls the typed one. The licence bytes are handed to the loader, and
 * its response is returned inside an already-completed future.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The service that replaces the server licence.
 *
 */
public class ReplaceLicenceService implements Service {

    /**
     * Does the actual reload, and its return value becomes the response sent back.
     */
    private final LicenceLoader licenceLoader;

    /**
     * Each of these single-permission sets is checked by one overload.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_5 = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_6 = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param licenceLoader the licence handler
     */
    public ReplaceLicenceService(LicenceLoader licenceLoader) {
        // Stored unchanged, and every request goes through it.
        this.licenceLoader = licenceLoader;
    }

    /**
     * Handles a request to load a new licence.
     * @param session the client session
     * @param licence the new licence to load
     * @return the response
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    @SuppressWarnings("unchecked")
    public CompletionStage<ReplaceLicenceResponse> onRequest(Object session, IBytes licence) {
        // Runs before the loader is touched, so a session without CONTROL_SERVER cannot reach the
        // reload.
        AccessControl.check(__DIFFUSION_PERMISSIONS_5);
        // The reload runs on the calling thread, so anything it throws escapes directly rather
        // than as a failed future.
        return CompletableFuture.completedFuture(
            licenceLoader.reload(licence.toByteArrayInternal()));
    }

    /**
     * Entry point reached through the raw Service interface.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public CompletionStage onRequest(Object session, Object licence) {
        AccessControl.check(__DIFFUSION_PERMISSIONS_6);
        // Any argument that is not IBytes causes a ClassCastException here.
        return onRequest(session, (IBytes) licence);
    }
}
