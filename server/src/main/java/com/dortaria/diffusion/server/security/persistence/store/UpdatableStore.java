package com.dortaria.diffusion.server.security.persistence.store;

/**
 * UpdatableStore.
 */
public interface UpdatableStore<T> {
}
