package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;

import java.util.List;

/**
 * The authentication handlers the authentication manager is built from.
 */
public interface AuthenticationManagerConfiguration {

    /**
     * @return the handlers in the order they are asked
     */
    List<AuthenticationHandlerConfig> getAuthenticationHandlers();
}
