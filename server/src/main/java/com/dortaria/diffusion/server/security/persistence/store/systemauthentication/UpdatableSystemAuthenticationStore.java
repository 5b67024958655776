package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

/**
 * UpdatableSystemAuthenticationStore.
 */
public interface UpdatableSystemAuthenticationStore {
}
