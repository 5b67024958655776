package com.dortaria.diffusion.hazelcast.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import net.jcip.annotations.ThreadSafe;

/**
 * Finds, for each Hazelcast partition, a key that Hazelcast places in it, so
 * that data for a partition can be stored under its key.
 */
@ThreadSafe
public final class PartitionKeys {

    private final Integer[] keys;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     */
    public PartitionKeys(HazelcastInstance hazelcast) {
        final PartitionService partitionService = hazelcast.getPartitionService();
        final int count = partitionService.getPartitions().size();
        keys = new Integer[count];
        int found = 0;
        for (int key = 0; found < count; key++) {
            final int partitionId = partitionService.getPartition(key).getPartitionId();
            if (keys[partitionId] == null) {
                keys[partitionId] = key;
                found++;
            }
        }
    }

    /**
     * @param partitionId a partition
     * @return a key in the partition
     */
    public Integer getKeyForPartitionId(int partitionId) {
        return keys[partitionId];
    }
}
