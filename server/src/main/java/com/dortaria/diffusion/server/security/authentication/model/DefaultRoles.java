package com.dortaria.diffusion.server.security.authentication.model;

import java.util.Set;

/**
 * The roles a session gets from its principal before authentication changes
 * them.
 */
@FunctionalInterface
public interface DefaultRoles {

    /**
     * @param principal a principal, empty for an anonymous session
     * @return its default roles
     */
    Set<String> forPrincipal(String principal);
}
