package com.dortaria.diffusion.server.security.persistence.store;

/**
 * AbstractUsageStore.
 */
public abstract class AbstractUsageStore<T> {
}
