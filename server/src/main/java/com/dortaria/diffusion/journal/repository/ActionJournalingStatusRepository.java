package com.dortaria.diffusion.journal.repository;

import java.util.Map;

/**
 * Holds whether journaling is enabled, by action name.
 */
public interface ActionJournalingStatusRepository {

    /**
     * @return the journaling status of each configured action
     */
    Map<String, Boolean> findAllJournalingStatuses();
}
