/*
 * Applies a session's security command script to the security store. doUpdate passes the session
 * description and script to SecurityServices.updateSecurity and returns that call's future of
 * error reports unchanged.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The service that updates the security store.
 */
@ThreadSafe
public final class UpdateSecurityService extends AbstractUpdateService {

    /**
     * Constructor.
     *
     * @param securityServices the security services
     */
    public UpdateSecurityService(SecurityServices securityServices) {
        super(securityServices);
    }

    @Override
    protected CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription sessionDescription,
        SecurityServices securityServices,
        SecurityCommandScript securityCommandScript) {
        // This call is the only difference from the system authentication update service: it
        // targets the security store rather than the system authentication store, so the future's
        // error reports describe this script against that store.
        return securityServices.updateSecurity(sessionDescription, securityCommandScript);
    }
}
