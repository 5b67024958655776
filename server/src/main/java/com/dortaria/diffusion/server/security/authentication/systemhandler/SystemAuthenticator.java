package com.dortaria.diffusion.server.security.authentication.systemhandler;

/**
 * SystemAuthenticator.
 */
public class SystemAuthenticator {
}
