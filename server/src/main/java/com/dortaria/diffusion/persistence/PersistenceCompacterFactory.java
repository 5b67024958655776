package com.dortaria.diffusion.persistence;

/**
 * Creates compacters of persistence records.
 */
public interface PersistenceCompacterFactory {

    /**
     * @return a compacter that holds the compacted topics in memory
     */
    PersistenceCompacter newCompacter();

    /**
     * @param handler receives the compacted records
     * @return a compacter that streams the compacted records
     */
    StreamingPersistenceCompacter newStreamingCompacter(PersistenceRecordHandler handler);
}
