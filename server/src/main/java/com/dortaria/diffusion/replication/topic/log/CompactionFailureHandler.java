package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import java.util.List;

/**
 * Handles a failure to load or compact a partition log: the records are dumped to a file and the server is shut down.
 */
public interface CompactionFailureHandler {

    /**
     * Handle a failure.
     *
     * @param partitionId the partition id
     * @param records the records
     * @param e the failure
     * @param message the translated message to log
     */
    void handleFailure(int partitionId, List<PersistenceRecord> records, Exception e, I18nLogger.Translation message);
}

