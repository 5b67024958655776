package com.dortaria.diffusion.persistence.file;

/**
 * FilePersistenceManagerImpl.
 */
public class FilePersistenceManagerImpl {
}
