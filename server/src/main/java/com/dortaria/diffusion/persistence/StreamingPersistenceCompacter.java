package com.dortaria.diffusion.persistence;

import java.io.IOException;

/**
 * API to compact persistence log when streaming records.
 */
public interface StreamingPersistenceCompacter {

    /**
     * Compact given composite iterator of records.
     *
     * @param records composite iterator of records to stream
     * @throws IOException          if {@link PersistenceRecordsIterator iterator} throws {@link IOException}
     */
    void compact(PersistenceRecordsIterator records) throws IOException;
}
