package com.dortaria.diffusion.api.config;

/**
 * A handler in the chain that authenticates sessions.
 */
public interface AuthenticationHandlerConfig {
}
