package com.dortaria.diffusion.persistence.compact;

/**
 * PersistenceCompacterFactoryImpl.
 */
public class PersistenceCompacterFactoryImpl {
}
