package com.dortaria.diffusion.persistence;

/**
 * PersistenceRestorerFactory.
 */
public interface PersistenceRestorerFactory {
}
