package com.dortaria.diffusion.persistence;

/**
 * PersistenceCompacterFactory.
 */
public interface PersistenceCompacterFactory {
}
