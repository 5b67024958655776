package com.dortaria.diffusion.api.config;

/**
 * An authentication handler that a control session registers under a name.
 */
public interface ControlAuthenticationHandlerConfig extends AuthenticationHandlerConfig {

    /**
     * Returns the name under which the handler registers.
     *
     * @return the handler name
     */
    String getHandlerName();
}
