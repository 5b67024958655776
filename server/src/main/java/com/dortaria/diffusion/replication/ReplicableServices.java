package com.dortaria.diffusion.replication;

/**
 * Services whose named objects are replicated across the cluster.
 */
public interface ReplicableServices {

    /**
     * Remove a named object from this server only.
     *
     * @param name the name of the object
     */
    void removeLocal(String name);
}
