package com.dortaria.diffusion.api.config;

/**
 * The authentication handler that checks principals against the server's own store.
 */
public interface SystemAuthenticationHandlerConfig extends AuthenticationHandlerConfig {

    /**
     * Returns the name of the scheme with which new passwords are hashed, for example
     * {@code PBKDF-SHA256-10000}.
     *
     * @return the hash scheme name
     */
    String getHashScheme();
}
