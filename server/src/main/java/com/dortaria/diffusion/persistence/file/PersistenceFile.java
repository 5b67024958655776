package com.dortaria.diffusion.persistence.file;

/**
 * PersistenceFile.
 */
public interface PersistenceFile {
}
