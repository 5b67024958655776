package com.dortaria.diffusion.command.commands.routing;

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
     */
    void recoverFromCluster(List<SerialisedObject> objects);

    /**
     * Adds or replaces an object that another member changed.
     *
     * @param object the object
     */
    void replaceFromCluster(SerialisedObject object);

    /**
     * Removes an object that another member removed.
     *
     * @param name the object's name
     */
    void removeFromCluster(String name);
}
