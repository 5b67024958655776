package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

/**
 * Applies update scripts to the security stores.
 */
public interface SecurityServices {

    /**
     * @param session the session making the update
     * @param script the update to the security store
     * @return the errors of the script, {@link ErrorReportList#SUCCESS} if it was applied
     */
    CompletableFuture<ErrorReportList> updateSecurity(SessionDescription session, SecurityCommandScript script);

    /**
     * @param session the session making the update
     * @param script the update to the system authentication store
     * @return the errors of the script, {@link ErrorReportList#SUCCESS} if it was applied
     */
    CompletableFuture<ErrorReportList> updateSystemAuthentication(
        SessionDescription session,
        SecurityCommandScript script);
}
