package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

/**
 * An authenticator configured as a class in the server, as opposed to a
 * handler registered by a control client.
 */
public interface ServerAuthenticator extends Authenticator {
}
