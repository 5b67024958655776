package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * Creates the authenticator that checks principals against the system
 * authentication store.
 */
@FunctionalInterface
public interface SystemAuthenticatorFactory {

    /** @return a new authenticator */
    Authenticator newAuthenticator();
}
