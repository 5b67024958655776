package com.dortaria.diffusion.api.config;

/**
 * An authentication handler implemented by a class loaded into the server.
 */
public interface ServerAuthenticationHandlerConfig extends AuthenticationHandlerConfig {

    /**
     * Returns the name of the handler class.
     *
     * @return the class name
     */
    String getClassName();
}
