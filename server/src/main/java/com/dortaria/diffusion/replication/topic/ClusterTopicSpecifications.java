package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecificationsImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic specifications recorded in the log of each partition, by
 * partition.
 */
@ThreadSafe
public final class ClusterTopicSpecifications {

    private final Map<Integer, PersistenceTopicSpecifications> byPartition = new ConcurrentHashMap<>();

    /**
     * @param partitionId a partition
     * @return the specifications of the partition, created if there are none
     */
    public PersistenceTopicSpecifications get(int partitionId) {
        return byPartition.computeIfAbsent(partitionId, id -> new PersistenceTopicSpecificationsImpl());
    }

    /**
     * Forget the specifications of a partition, whose log has been replaced.
     *
     * @param partitionId the partition
     */
    public void clearSpecifications(int partitionId) {
        byPartition.remove(partitionId);
    }
}
