package com.dortaria.diffusion.server.security.authentication;

/**
 * ServerAuthenticator.
 */
public interface ServerAuthenticator {
}
