/*
 * Maps a topic path or a partition number to the cluster member that owns it in Hazelcast's
 * partition table. A path is first turned into a partition id by the topic partitioning, then the
 * partition service is searched for that id. The owner is looked up again on each call rather than
 * cached, so a later call can return a different member once ownership changes.
 */
package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.Partition;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ClusterRouting} by the owners of the Hazelcast partitions.
 */
@ThreadSafe
public final class HazelcastClusterRouting implements ClusterRouting {

    private final HazelcastInstance hazelcast;
    private final TopicPartitioning topicPartitioning;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     * @param topicPartitioning maps topic paths to partitions
     */
    public HazelcastClusterRouting(HazelcastInstance hazelcast, TopicPartitioning topicPartitioning) {
        this.hazelcast = hazelcast;
        this.topicPartitioning = topicPartitioning;
    }

    @Override
    public ClusterMember routeToPathOwner(String path) {
        return partitionIdToClusterMember(topicPartitioning.pathToPartitionId(path));
    }

    @Override
    public ClusterMember partitionIdToClusterMember(int partitionId) {
        // Scans every partition in turn. An id that matches no partition, such as a negative one,
        // falls through to null.
        for (Partition partition : hazelcast.getPartitionService().getPartitions()) {
            if (partition.getPartitionId() == partitionId) {
                final Member owner = partition.getOwner();
                // A partition that has no owner gives null rather than a wrapped member.
                return owner == null ? null : new HazelcastClusterMember(owner);
            }
        }
        return null;
    }
}
