/*
 * Wraps a configured server authenticator so the manager can treat it as a ServerAuthenticator.
 * Each call runs the delegate with no authenticated principal in the current context and passes it
 * a callback wrapped by LoggingAuthenticatorCallback. An exception thrown by the delegate is
 * logged and turned into a deny on the caller's callback.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Bulkhead between server authenticators and other objects.
 *
 */
final class ServerAuthenticatorBulkhead implements ServerAuthenticator {

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(ServerAuthenticatorBulkhead.class);

    /**
     * The client authenticator which we delegate to.
     */
    private final Authenticator theDelegate;

    /**
     * Constructs a new plugin client bulkhead for the given authenticator.
     *
     * @param delegate the authenticator to delegate to.
     */
    ServerAuthenticatorBulkhead(Authenticator delegate) {
        theDelegate = delegate;
    }

    @Override
    public void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Authenticator.Callback callback) {
        // Try-with-resources closes the restore handle, giving back the previous authentication
        // state, before either catch block runs and whether or not the delegate throws.
        try (CurrentPrincipal.RestoreAuthentication ignored = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            theDelegate.authenticate(
                principal,
                credentials,
                sessionProperties,
                proposedProperties,
                LoggingAuthenticatorCallback.createCallback(
                    callback,
                    theDelegate,
                    principal));
        } catch (Exception ex) {
            // A failing authenticator denies the session instead of letting the exception reach
            // the chain; deny goes to the caller's callback directly, not through the logging
            // wrapper.
            LOG.error(
                "SECURITY_AUTHENTICATION_HANDLER_EXCEPTION",
                theDelegate,
                principal,
                ex);
            callback.deny();
        } catch (Throwable t) {
            LOG.error(
                "SECURITY_AUTHENTICATION_HANDLER_EXCEPTION",
                theDelegate,
                principal,
                t);
            callback.deny();
            throw t;
        }
    }

    @Override
    public String toString() {
        return "Server Authenticator : " + theDelegate.toString();
    }
}
