/*
 * Handles commands that create a gateway client entry for a key. The untyped onRequest checks
 * CONTROL_SERVER, casts the payload to a GatewayClientKey and calls the typed onRequest. That
 * method checks the permission again and binds the callback to the Void future from
 * GatewayServices.createClientIfNotKnown.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Register gateway client service.
 *
 */
@Immutable
public final class RegisterGatewayClientService implements CommandService {

    private final GatewayServices theGatewayServices;

    /**
     * Same single permission as BRIDGE_PERMISSIONS and both annotations; changing one without the
     * others makes the two entry points disagree.
     */
    private static final ImmutableEnumSet REQUEST_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.CONTROL_SERVER);

    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(
            GlobalPermission.CONTROL_SERVER);

    private static final boolean TRANSFORMED_BY_PERMISSION_ANNOTATIONS_TRANSFORMER = true;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public RegisterGatewayClientService(GatewayServices gatewayServices) {
        this.theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription peerDescription,
            GatewayClientKey gatewayClientKey,
            ServiceCallback<Void> callback) {

        // Rechecked here so a direct call to this public overload is held to CONTROL_SERVER as
        // well.
        AccessControl.check(REQUEST_PERMISSIONS);
        // The completion carries no value. It only signals that the call finished, whether a
        // client was created or the key was already known.
        callback.bind(
                theGatewayServices.createClientIfNotKnown(
                        peerDescription,
                        gatewayClientKey));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Untyped entry point; checks permissions and delegates to the typed handler
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object peerDescription, Object request, ServiceCallback callback) {
        AccessControl.check(BRIDGE_PERMISSIONS);
        // Access control runs before the cast, so a wrong payload type from an authorised caller
        // surfaces as ClassCastException.
        onRequest((SessionDescription) peerDescription, (GatewayClientKey) request, callback);
    }
}
