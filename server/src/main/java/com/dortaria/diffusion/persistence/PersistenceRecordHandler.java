package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.concurrent.CompletionStage;

/**
 * Interface to handle {@link PersistenceRecord}s.
 */
@FunctionalInterface
public interface PersistenceRecordHandler {
    /**
     * @param record {@link PersistenceRecord} to persist
     * @return a {@link CompletionStage} for the handling of the record
     */
    CompletionStage<?> accept(PersistenceRecord record);
}
