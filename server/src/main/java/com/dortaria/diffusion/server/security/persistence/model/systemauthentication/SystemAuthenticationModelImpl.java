package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * SystemAuthenticationModelImpl.
 */
public class SystemAuthenticationModelImpl {
}
