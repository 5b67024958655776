package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.List;

/**
 * Restores the replicated serialised objects of every type to the services
 * that hold them.
 */
public interface SerialisedObjectRestorer {

    /**
     * Replace the objects of every service with those of the cluster, or,
     * if the cluster has none, give the cluster the local objects.
     *
     * @param objects the objects of the cluster
     * @throws NotPartitionOwnerException if this server lost partition 0
     */
    void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException;

    /**
     * Add or replace an object.
     *
     * @param serialisedObject the object
     */
    void update(SerialisedObject serialisedObject);

    /**
     * Remove an object.
     *
     * @param key the key of the object
     */
    void remove(SerialisedKey key);
}
