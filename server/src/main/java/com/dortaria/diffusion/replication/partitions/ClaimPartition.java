package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;

/**
 * Claims a partition for a server by starting a new generation of its
 * partition log, creating the log if there is none. The claim runs on the
 * member that Hazelcast makes the partition's owner, and fails, with a null
 * result, if the claimant is another member. The new generation is above both
 * the log's and the one the claimant last saw.
 */
public final class ClaimPartition
        implements EntryProcessor<Integer, PartitionLog, ClaimPartitionResult>, HazelcastInstanceAware {

    private static final long serialVersionUID = 1L;

    private final String claimerId;
    private final transient PersistenceCompacterFactory compacterFactory;
    private final transient CompactionFailureHandler compactionFailureHandler;
    private final int originalGeneration;

    private transient HazelcastInstance hazelcast;
    private transient PartitionLog claimedLog;

    /**
     * Constructor.
     *
     * @param claimerId the identifier of the claiming server
     * @param compacterFactory creates the compacter of a new log
     * @param compactionFailureHandler handles failures to compact a new log
     * @param originalGeneration the generation the claimant last saw
     */
    public ClaimPartition(
        String claimerId,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler,
        int originalGeneration) {
        this.claimerId = Objects.requireNonNull(claimerId);
        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
        this.originalGeneration = originalGeneration;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance instance) {
        hazelcast = instance;
    }

    @Override
    public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
        if (!claimerId.equals(hazelcast.getCluster().getLocalMember().getAttribute(HazelcastClusterMember.ID_ATTRIBUTE))) {
            return null;
        }
        PartitionLog log = entry.getValue();
        if (log == null) {
            final int partitionId = hazelcast.getPartitionService().getPartition(entry.getKey()).getPartitionId();
            log = new PartitionLog(partitionId, compacterFactory, compactionFailureHandler);
        }
        final ClaimPartitionResult result = log.newGeneration(originalGeneration);
        entry.setValue(log);
        claimedLog = log;
        return result;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, ClaimPartitionResult> getBackupProcessor() {
        return claimedLog == null ? null : new BackupClaimPartition(claimedLog);
    }

    /**
     * @return the identifier of the claiming server
     */
    public String getClaimerId() {
        return claimerId;
    }

    /**
     * @return the generation the claimant last saw
     */
    public int getOriginalGeneration() {
        return originalGeneration;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + claimerId + ", " + originalGeneration + ']';
    }

    /**
     * Copies a claimed partition log to a backup replica.
     */
    public static final class BackupClaimPartition
            implements EntryProcessor<Integer, PartitionLog, ClaimPartitionResult> {

        private static final long serialVersionUID = 1L;

        private final PartitionLog log;

        /**
         * Constructor.
         *
         * @param log the claimed log
         */
        public BackupClaimPartition(PartitionLog log) {
            this.log = log;
        }

        @Override
        public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
            entry.setValue(log);
            return null;
        }

        /**
         * @return the claimed log
         */
        public PartitionLog getLog() {
            return log;
        }
    }
}
