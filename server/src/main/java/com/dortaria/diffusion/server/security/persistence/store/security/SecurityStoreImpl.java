package com.dortaria.diffusion.server.security.persistence.store.security;

/**
 * SecurityStoreImpl.
 */
public class SecurityStoreImpl {
}
