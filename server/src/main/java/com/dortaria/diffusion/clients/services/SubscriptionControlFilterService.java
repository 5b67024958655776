/*
 * Handles a control request that subscribes sessions by a filter expression, on behalf of a caller
 * that need not be the affected session. The MODIFY_SESSION global permission is checked first,
 * and then the request is handed to the shared ClientServices. Its stage yields either a count or
 * the parser errors. The client argument is typed Object and is never read.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} to handle subscription requests by expression.
 * <p/>
 *
 */
@Immutable
public final class SubscriptionControlFilterService
        implements Service<SubscriptionByFilterRequest, CountOrParserErrors, Object> {

    /**
     * The only instance state; it is final and assigned once in the constructor.
     */
    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param clientServices services to delegate to
     */
    public SubscriptionControlFilterService(ClientServices clientServices) {
        theClientServices = clientServices;
    }

    /**
     * The annotation and the explicit check below name the same permission, so a change to one
     * should be matched in the other.
     */
    @GlobalPermissions({GlobalPermission.MODIFY_SESSION})
    public CompletionStage<CountOrParserErrors> onRequest(
        Object client,
        SubscriptionByFilterRequest request) {

        // The check is placed ahead of delegation so that the permission is tested before any
        // subscription work starts.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);

        return theClientServices.subscribeByFilter(request);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Built once per class and shared by every call, rather than rebuilt on each request.
     */
    private static final ImmutableEnumSet
        MODIFY_SESSION_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
}
