package com.dortaria.diffusion.replication.topic.paths;

/**
 * Which topic paths are replicated across the cluster.
 */
public interface ReplicationPaths {

    /**
     * @param path a topic path
     * @return true if topics at the path are replicated
     */
    boolean isReplicated(String path);
}
