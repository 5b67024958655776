package com.dortaria.diffusion.server.security.authentication;

/**
 * AuthenticationManagerConfiguration.
 */
public interface AuthenticationManagerConfiguration {
}
