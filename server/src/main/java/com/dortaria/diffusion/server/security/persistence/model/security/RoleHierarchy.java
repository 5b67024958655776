package com.dortaria.diffusion.server.security.persistence.model.security;

/**
 * RoleHierarchy.
 */
public interface RoleHierarchy {
}
