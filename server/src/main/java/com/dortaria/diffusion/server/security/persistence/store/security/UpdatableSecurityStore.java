package com.dortaria.diffusion.server.security.persistence.store.security;

/**
 * UpdatableSecurityStore.
 */
public interface UpdatableSecurityStore {
}
