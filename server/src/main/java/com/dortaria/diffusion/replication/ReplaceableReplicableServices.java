package com.dortaria.diffusion.replication;

import com.dortaria.repackaged.picocontainer.Startable;

/**
 * {@link ReplicableServices} whose objects can be replaced from the cluster
 * and are restored from the local store when they start.
 *
 * @param <T> the type of the objects
 */
public interface ReplaceableReplicableServices<T> extends ReplicableServices, Startable {

    /**
     * Add or replace an object on this server only.
     *
     * @param object the object
     */
    void replaceLocal(T object);

    /**
     * Restore the objects of the local store.
     */
    @Override
    void start();

    /**
     * Services that hold nothing to release need not stop.
     */
    @Override
    default void stop() {
        // Nothing to release.
    }
}
