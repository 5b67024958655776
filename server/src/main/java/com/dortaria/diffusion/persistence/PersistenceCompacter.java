package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.io.IOException;
import java.util.List;

/**
 * API for persistence compaction.
 */
public interface PersistenceCompacter {

    /**
     * Load from iterator of {@link PersistenceRecord records} in persistence log.
     *
     * @param records records to load
     * @throws IOException if {@link PersistenceRecordsIterator iterator} throws {@link IOException}
     */
    void load(PersistenceRecordsIterator records) throws IOException;

    /**
     * Handle a record in the persistence log.
     *
     * @param record record to handle
     * @throws PersistenceException if handling the record failed
     */
    void compact(PersistenceRecord record) throws PersistenceException;

    /**
     * Get the compacted records.
     *
     * @return compacted records.
     */
    List<PersistenceRecord> compactedRecords();

    /**
     * Range query of the topic at the given path.
     *
     * @param path topic path to query
     * @param parameters range query parameters
     * @return result
     */
    RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters);
}
