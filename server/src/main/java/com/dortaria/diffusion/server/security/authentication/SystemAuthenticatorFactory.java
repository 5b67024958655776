package com.dortaria.diffusion.server.security.authentication;

/**
 * SystemAuthenticatorFactory.
 */
public interface SystemAuthenticatorFactory {
}
