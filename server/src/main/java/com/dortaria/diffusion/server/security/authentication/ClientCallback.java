package com.dortaria.diffusion.server.security.authentication;

/**
 * ClientCallback.
 */
public class ClientCallback {
}
