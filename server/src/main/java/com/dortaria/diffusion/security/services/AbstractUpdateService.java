/*
 * Base for services that change the security configuration. Each request is checked for the
 * MODIFY_SECURITY global permission, then handed to the concrete subclass's doUpdate together with
 * the security services given at construction. The untyped onRequest casts its arguments and calls
 * the typed one, so both entry points run the same check. A subclass supplies only doUpdate and
 * returns its error report list asynchronously.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * An abstract implementation of a service to update the security configuration.
 */
@ThreadSafe
abstract class AbstractUpdateService implements Service {

    /** The security stores. */
    private final SecurityServices theSecurityServices;

    /** Permissions required to invoke this service. */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SECURITY);

    /**
     * Constructor.
     *
     * @param securityServices
     *            security services
     */
    AbstractUpdateService(SecurityServices securityServices) {
        // Kept for the object's whole life and passed into every doUpdate call, so subclasses need
        // not hold their own reference.
        theSecurityServices = securityServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SECURITY)
    public final CompletionStage<ErrorReportList> onRequest(
        SessionDescription session,
        SecurityCommandScript script) {

        // Because the check comes first, doUpdate only starts once AccessControl.check has
        // returned.
        AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
        // The subclass returns a CompletableFuture, which is returned here as its CompletionStage.
        return doUpdate(session, theSecurityServices, script);
    }

    /**
     * Performs the configuration update.
     *
     * @param sessionDescription
     *            the session description
     * @param securityServices
     *            the security stores
     * @param securityCommandScript
     *            the security update
     * @return error report list
     */
    protected abstract CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription sessionDescription,
        SecurityServices securityServices,
        SecurityCommandScript securityCommandScript);

    @Override
    public final String toString() {
        // getClass resolves to the concrete subclass, so each update service reports its own
        // simple class name; final stops subclasses from changing this.
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SECURITY)
    public CompletionStage onRequest(Object session, Object script) {
        // This repeats the check in the typed onRequest, so a call through this entry point is
        // checked twice.
        AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
        // The casts throw ClassCastException unless the arguments are a SessionDescription and a
        // SecurityCommandScript; null arguments pass the casts unchanged.
        return onRequest((SessionDescription) session, (SecurityCommandScript) script);
    }
}
