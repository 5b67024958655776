package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.api.internal.topic.OperationType;

/**
 * Creates restorers of topics from persistence records.
 */
@FunctionalInterface
public interface PersistenceRestorerFactory {

    /**
     * @param operationType the operation the restored topics are added with
     * @return a restorer
     */
    PersistenceRestorer newRestorer(OperationType operationType);
}
