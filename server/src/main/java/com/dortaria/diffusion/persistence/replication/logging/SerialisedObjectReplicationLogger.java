package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

/**
 * Logs serialised objects for replication to the other servers of a cluster.
 */
public interface SerialisedObjectReplicationLogger {

    /** @param object an object added or replaced */
    void logSerialisedObject(SerialisedObject object);

    /** @param key the key of a removed object */
    void removeSerialisedObject(SerialisedKey key);
}
