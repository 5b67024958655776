package com.dortaria.diffusion.replication;

/**
 * {@link ReplicableServices} whose objects can be replaced from the cluster
 * and restored from the local store.
 *
 * @param <T> the type of the objects
 */
public interface ReplaceableReplicableServices<T> extends ReplicableServices {

    /**
     * Add or replace an object on this server only.
     *
     * @param object the object
     */
    void replaceLocal(T object);

    /**
     * Restore the objects of the local store.
     */
    void start();
}
