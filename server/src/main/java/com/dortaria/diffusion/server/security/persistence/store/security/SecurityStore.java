package com.dortaria.diffusion.server.security.persistence.store.security;

/**
 * SecurityStore.
 */
public interface SecurityStore {
}
