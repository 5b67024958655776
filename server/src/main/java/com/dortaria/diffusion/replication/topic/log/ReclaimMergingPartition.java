package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Entry processor that re-claims merging partitions.
 */
@ThreadSafe
@SuppressWarnings("PMD.UncommentedEmptyConstructor")
public final class ReclaimMergingPartition
    implements EntryProcessor<Integer, PartitionLog, Void>, HazelcastInstanceAware, ReadOnly {
    private static final long serialVersionUID = -4400301686940884290L;

    /**
     * Reclaimer instance, provided by hazelcast user context
     */
    private transient Reclaimer claimer;

    /**
     * {@inheritDoc}
     * @see com.hazelcast.core.HazelcastInstanceAware#setHazelcastInstance(HazelcastInstance)
     */
    @Override
    public void setHazelcastInstance(HazelcastInstance instance) {
        // The Reclaimer is looked up under its class name in the Hazelcast user context. The field
        // is transient, so it is not carried when the processor is serialised and must be resolved
        // again on each member that runs it.
        claimer = (Reclaimer) instance.getUserContext().get(Reclaimer.class.getName());
        // A member without a Reclaimer fails here, when the instance is injected, rather than
        // later inside process.
        if (claimer == null) {
            throw new IllegalStateException("Reclaimer not present in UserContext");
        }
    }

    @Override
    public Void process(Map.Entry<Integer, PartitionLog> entry) {
        PartitionLog log = entry.getValue();
        // Absent logs and logs not in the merging state are left untouched, so the processor can
        // be applied to every entry.
        if (log != null && log.isMerging()) {
            ClaimPartitionResult result = log.newGeneration(-1);
            claimer.onClaimed(log.getPartitionId(), result);
        }
        // There is no result value; the work is done through the Reclaimer callback.
        return null;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Interface for reclaiming merged partitions.
     */
    public interface Reclaimer {
        /**
         * Called when a partition has been newly re-claimed after merging.
         *
         * @param partition the partition
         * @param result claim result
         */
        void onClaimed(int partition, ClaimPartitionResult result);
    }

}
