package com.dortaria.diffusion.server.security.persistence.store;

/**
 * StoreFile.
 */
public interface StoreFile {
}
