package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

/**
 * Logs serialised objects for replication to the other servers of a cluster.
 */
public interface SerialisedObjectReplicationLogger {

    /**
     * @param object an object added or replaced
     * @throws NotPartitionOwnerException if this server no longer owns the
     *         object's partition
     */
    void logSerialisedObject(SerialisedObject object) throws NotPartitionOwnerException;

    /**
     * @param key the key of a removed object
     * @throws NotPartitionOwnerException if this server no longer owns the
     *         key's partition
     */
    void removeSerialisedObject(SerialisedKey key) throws NotPartitionOwnerException;
}
