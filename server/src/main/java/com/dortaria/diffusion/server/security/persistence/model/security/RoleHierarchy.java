package com.dortaria.diffusion.server.security.persistence.model.security;

import java.util.Map;
import java.util.Set;

/**
 * Which roles include which other roles. It has no cycles.
 */
public interface RoleHierarchy {

    /**
     * @return the roles each role directly includes
     */
    Map<String, Set<String>> getRoleRelations();

    /**
     * @return the roles each role includes, directly or through other roles
     */
    Map<String, Set<String>> getAllIncludedRoles();

    /**
     * @return the roles that include each role, directly or through other roles
     */
    Map<String, Set<String>> getAllIncludingRoles();
}
