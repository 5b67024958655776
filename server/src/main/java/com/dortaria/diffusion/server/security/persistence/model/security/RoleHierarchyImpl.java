package com.dortaria.diffusion.server.security.persistence.model.security;

/**
 * RoleHierarchyImpl.
 */
public class RoleHierarchyImpl {
}
