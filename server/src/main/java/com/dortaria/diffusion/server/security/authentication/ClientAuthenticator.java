package com.dortaria.diffusion.server.security.authentication;

/**
 * ClientAuthenticator.
 */
public class ClientAuthenticator {
}
