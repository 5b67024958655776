package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.concurrent.CompletionStage;

/**
 * API for logging persistent records.
 */
public interface PersistenceLogger {

    /**
     * Persist given record.
     *
     * @param record record to persist
     * @throws PersistenceException if persisting the record failed
     */
    void append(PersistenceRecord record) throws PersistenceException;

    /**
     * Create a completion stage for persisting given record.
     *
     * @param record record to persist
     * @return the completion stage
     */
    CompletionStage<Void> appendAsync(PersistenceRecord record);
}
