/*
 * Installs a client session as the current thread's authenticated principal and logging context,
 * and returns a callback that puts back what was there before. The public entry point picks one of
 * two paths, depending on whether log4j's installed thread context map is
 * DiffusionLog4jThreadContextMap. That map stores the SessionId object itself under "session".
 * Otherwise, the plain string ThreadContext gets the session ID as text and the principal under
 * "principal". Both paths save the prior principal and session entry first, and the returned
 * callback restores them on the thread it runs on.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.log4j.DiffusionLog4jThreadContextMap;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.spi.ReadOnlyThreadContextMap;

/**
 * Logging context helper for client sessions.
 */
final class SessionLogContext {
    private SessionLogContext() {
    }
    
    static CurrentPrincipal.RestoreAuthentication withAuthenticatedPrincipalAndSessionLogContext(ClientSession session) {
        ReadOnlyThreadContextMap tcm = ThreadContext.getThreadContextMap();
        if (tcm instanceof DiffusionLog4jThreadContextMap) {
            return withDiffusionThreadContextMap((DiffusionLog4jThreadContextMap) tcm, session);
        }
        else {
            return withNonObjectThreadContextMap(session);
        }
    }
    
    private static CurrentPrincipal.RestoreAuthentication withDiffusionThreadContextMap(DiffusionLog4jThreadContextMap logContext,
            ClientSession session) {
        FastThreadLocal<AuthenticatedPrincipal> threadPrincipal = CurrentPrincipal.threadPrincipal();
        // getAndSet both installs the session and captures the prior principal, which may be null,
        // for the restore callback.
        AuthenticatedPrincipal oldPrincipal = threadPrincipal.getAndSet(session);
        
        Object oldSessionId = logContext.getValue("session");
        logContext.putValue("session", session.getSessionId());
        
        // A null previous value is restored by removing the entry, not by storing null.
        return () -> {
            if (oldSessionId == null) {
                logContext.remove("session");
            }
            else {
                logContext.putValue("session", oldSessionId);
            }
            
            if (oldPrincipal == null) {
                threadPrincipal.remove();
            }
            else {
                threadPrincipal.set(oldPrincipal);
            }
        };
    }

    private static CurrentPrincipal.RestoreAuthentication withNonObjectThreadContextMap(ClientSession session) {
        FastThreadLocal<AuthenticatedPrincipal> threadPrincipal = CurrentPrincipal.threadPrincipal();
        AuthenticatedPrincipal oldPrincipal = threadPrincipal.getAndSet(session);

        // The previous "principal" string is not saved. The restore callback rebuilds it from
        // oldPrincipal instead.
        ThreadContext.put("principal", session.getPrincipal());
        String oldSessionId = ThreadContext.get("session");
        ThreadContext.put("session", session.getSessionId().toString());
        
        return () -> {
            if (oldSessionId == null) {
                ThreadContext.remove("session");
            }
            else {
                ThreadContext.put("session", oldSessionId);
            }
            
            if (oldPrincipal == null) {
                threadPrincipal.remove();
                ThreadContext.remove("principal");
            }
            else {
                threadPrincipal.set(oldPrincipal);
                
                // The no-principal sentinel is restored on the thread principal, but it gets no
                // "principal" log entry.
                if (oldPrincipal == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) {
                    ThreadContext.remove("principal");
                }
                else {
                    ThreadContext.put("principal", oldPrincipal.getPrincipal());
                }
            }
        };
    }
}
