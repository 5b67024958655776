/*
 * Handles a control request that unsubscribes a session by topic or feature for a caller,
 * returning a Void stage. It takes the same SubscriptionRequest type as
 * SubscriptionControlService, so the direction comes only from calling unsubscribe on
 * ClientServices. The MODIFY_SESSION global permission is checked before that call, and the client
 * argument, typed Object, is unused.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} to handle unsubscription requests by topic/feature.
 * <p/>
 *
 */
@Immutable
public final class UnsubscriptionControlService
        implements Service<SubscriptionRequest, Void, Object> {

    /**
     * Final and set once in the constructor, with no other instance state.
     */
    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param clientServices services to delegate to
     */
    public UnsubscriptionControlService(ClientServices clientServices) {
        theClientServices = clientServices;
    }

    @GlobalPermissions({GlobalPermission.MODIFY_SESSION})
    public CompletionStage<Void> onRequest(
        Object client,
        SubscriptionRequest request) {

        // Placed before delegation, so the permission is tested before any unsubscription is
        // requested.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);

        return theClientServices.unsubscribe(request);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Static, so each request checks against the same single-permission set.
     */
    private static final ImmutableEnumSet
        MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
}
