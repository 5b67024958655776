package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * Creates the authenticators for the control authentication handlers named
 * in the configuration.
 */
@FunctionalInterface
public interface ClientAuthenticatorFactory {

    /**
     * @param handlerName the handler name
     * @return an authenticator that asks the handler registered under the name
     */
    Authenticator createAuthenticator(String handlerName);
}
