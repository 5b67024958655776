package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps authentication callbacks to log, at debug level, the decision each
 * authenticator makes.
 */
final class LoggingAuthenticatorCallback {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingAuthenticatorCallback.class);

    private LoggingAuthenticatorCallback() {
    }

    /**
     * @param callback the callback to wrap
     * @param authenticator the authenticator deciding
     * @param principal the principal being authenticated
     * @return the callback, wrapped if debug logging is enabled
     */
    static Authenticator.Callback createCallback(
        Authenticator.Callback callback,
        Object authenticator,
        String principal) {
        if (!LOG.isDebugEnabled()) {
            return callback;
        }
        return new Authenticator.Callback() {
            @Override
            public void allow(Map<String, String> properties) {
                log(authenticator, principal, "allowed with properties " + properties.keySet());
                callback.allow(properties);
            }

            @Override
            public void allow() {
                log(authenticator, principal, "allowed");
                callback.allow();
            }

            @Override
            public void abstain() {
                log(authenticator, principal, "abstained");
                callback.abstain();
            }

            @Override
            public void deny() {
                log(authenticator, principal, "denied");
                callback.deny();
            }
        };
    }

    /**
     * @param callback the callback to wrap
     * @param authenticator the authenticator deciding
     * @param principal the principal being authenticated
     * @return the callback, wrapped if debug logging is enabled
     */
    static ClientAuthenticator.ClientCallback createClientCallback(
        ClientAuthenticator.ClientCallback callback,
        Object authenticator,
        String principal) {
        if (!LOG.isDebugEnabled()) {
            return callback;
        }
        final Authenticator.Callback logging = createCallback(callback, authenticator, principal);
        return new ClientAuthenticator.ClientCallback() {
            @Override
            public void allow(Map<String, String> properties) {
                logging.allow(properties);
            }

            @Override
            public void allow() {
                logging.allow();
            }

            @Override
            public void abstain() {
                logging.abstain();
            }

            @Override
            public void deny() {
                logging.deny();
            }

            @Override
            public void fail() {
                log(authenticator, principal, "failed");
                callback.fail();
            }
        };
    }

    private static void log(Object authenticator, String principal, String decision) {
        LOG.debug("{} {} principal '{}'", authenticator, decision, principal);
    }
}
