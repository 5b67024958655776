package com.dortaria.diffusion.persistence.file;

/**
 * Told when the persistence store starts a new active file.
 */
@FunctionalInterface
public interface PersistenceFileStoreListener {

    /**
     * @param newSequence the sequence of the new active file
     */
    void fileSwitch(int newSequence);
}
