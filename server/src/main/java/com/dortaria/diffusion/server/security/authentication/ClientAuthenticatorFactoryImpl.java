package com.dortaria.diffusion.server.security.authentication;

/**
 * ClientAuthenticatorFactoryImpl.
 */
public class ClientAuthenticatorFactoryImpl {
}
