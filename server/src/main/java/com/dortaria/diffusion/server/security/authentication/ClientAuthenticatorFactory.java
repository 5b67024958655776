package com.dortaria.diffusion.server.security.authentication;

/**
 * ClientAuthenticatorFactory.
 */
public interface ClientAuthenticatorFactory {
}
