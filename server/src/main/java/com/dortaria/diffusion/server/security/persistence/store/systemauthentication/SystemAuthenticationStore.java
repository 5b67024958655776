package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

/**
 * SystemAuthenticationStore.
 */
public interface SystemAuthenticationStore {
}
