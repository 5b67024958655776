package com.dortaria.diffusion.server.security.authentication;

/**
 * ReplicationClientAuthenticatorFactory.
 */
public interface ReplicationClientAuthenticatorFactory {
}
