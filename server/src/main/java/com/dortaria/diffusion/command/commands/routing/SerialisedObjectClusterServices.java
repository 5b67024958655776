package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.List;

/**
 * The services that own serialised objects of some types, which the cluster replicates.
 */
public interface SerialisedObjectClusterServices {

    /**
     * @return the types of the objects the services own
     */
    List<SerialisedKey.Type> getTypes();

    /**
     * @return the objects this server holds
     */
    List<SerialisedObject> getLocalObjects();

    /**
     * Replaces the objects this server holds with those the cluster holds.
     *
     * @param objects the cluster's objects of the services' types
     * @throws NotPartitionOwnerException if this server lost partition 0 while recovering
     */
    void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException;

    /**
     * Adds or replaces an object that another member changed.
     *
     * @param object the object
     * @throws SerialisedObjectException if the object cannot be read
     * @throws InvalidCollectorException if the object is a collector that is not valid
     */
    void replaceFromCluster(SerialisedObject object) throws SerialisedObjectException, InvalidCollectorException;

    /**
     * Removes an object that another member removed.
     *
     * @param name the object's name
     */
    void removeFromCluster(String name);
}
