package com.dortaria.diffusion.server.security.authentication.model;

/**
 * DefaultRoles.
 */
public interface DefaultRoles {
}
