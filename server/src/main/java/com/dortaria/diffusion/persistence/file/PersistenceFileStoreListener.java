package com.dortaria.diffusion.persistence.file;

/**
 * PersistenceFileStoreListener.
 */
public interface PersistenceFileStoreListener {
}
