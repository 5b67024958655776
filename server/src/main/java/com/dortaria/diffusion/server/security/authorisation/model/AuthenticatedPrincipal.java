package com.dortaria.diffusion.server.security.authorisation.model;

import java.util.Set;

/**
 * The identity that a security check is made against: a principal name and
 * the roles assigned to it.
 */
public interface AuthenticatedPrincipal {

    /**
     * @return the principal name, empty for an anonymous session
     */
    String getPrincipal();

    /**
     * @return the roles assigned to the principal
     */
    Set<String> getAssignedRoles();
}
