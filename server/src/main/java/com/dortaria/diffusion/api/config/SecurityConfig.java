package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Security settings: the chain of authentication handlers.
 */
public interface SecurityConfig extends Config {

    /**
     * Replaces the authentication handlers, in the order they are called.
     *
     * @param handlers the handlers
     * @throws ConfigException if the configuration is locked or the handlers are not valid
     */
    void setAuthenticationHandlers(List<? extends AuthenticationHandlerConfig> handlers) throws ConfigException;

    /**
     * Returns the authentication handlers, in the order they are called.
     *
     * @return the handlers
     */
    List<AuthenticationHandlerConfig> getAuthenticationHandlers();

    /**
     * Returns the system authentication handler.
     *
     * @return the system authentication handler
     */
    SystemAuthenticationHandlerConfig getSystemAuthenticationHandler();
}
