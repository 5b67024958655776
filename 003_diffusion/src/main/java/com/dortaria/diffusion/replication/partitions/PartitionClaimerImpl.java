/*
 * Claims cluster partitions for the local server, either every partition a lost replication peer
 * owned or a single partition by ID. Each attempt builds a ClaimPartition carrying the local
 * member's "diffusion.id" and the generation seen when the claim began. It submits the attempt
 * through partitionLogOperations. On success it records ownership in partitionOwners and then
 * publishes the new PartitionGeneration on a Hazelcast topic. A null result or an asynchronous
 * failure leads to a retry, but only while partitionOwners still reports the starting generation,
 * so retries end once that generation has moved on.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.topic.ITopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import org.slf4j.Logger;

/**
 * Implementation of {@link ReplicationSessionPartitionClaimer}.
 */
public final class PartitionClaimerImpl implements ReplicationSessionPartitionClaimer {

    private static final Logger LOG = I18nLogger.getLogger(PartitionClaimerImpl.class);

    private final PersistenceCompacterFactory compacterFactory;
    private final RecoverPartition recoverPartition;
    private final CompactionFailureHandler compactionFailureHandler;
    private final PartitionOwners partitionOwners;
    /**
     * Cluster-wide topic on which newly claimed partition generations are announced.
     */
    private final ITopic<PartitionGeneration> generationTopic;
    private final PartitionLogOperations partitionLogOperations;
    /**
     * Read from the local member's "diffusion.id" attribute and passed into every claim attempt.
     */
    private final String localId;

    /**
     * Constructor.
     *
     * @param hazelcast hazelcast instance
     * @param compacterFactory compactor factory
     * @param recoverPartition partition recovery operation
     * @param compactionFailureHandler handler for compaction failures
     * @param partitionOwners partition owners
     * @param partitionLogOperations partition log operations
     */
    public PartitionClaimerImpl(
        HazelcastInstance hazelcast,
        PersistenceCompacterFactory compacterFactory,
        RecoverPartition recoverPartition,
        CompactionFailureHandler compactionFailureHandler,
        PartitionOwners partitionOwners,
        PartitionLogOperations partitionLogOperations
    ) {
        this.compacterFactory = compacterFactory;
        this.recoverPartition = recoverPartition;
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionOwners = partitionOwners;
        this.generationTopic = hazelcast.getTopic("df.hz.newgeneration");
        this.partitionLogOperations = partitionLogOperations;
        this.localId = hazelcast.getCluster()
            .getLocalMember().getAttribute("diffusion.id");
    }

    @Override
    @SuppressWarnings("boxing")
    public void tryClaimLostPeersPartitions(final ReplicationSession lostPeer) {
        // Each partition the lost peer owned is claimed starting from the generation recorded for
        // it.
        partitionOwners.forAllPartitionsOwnedByReplicationStream(
            lostPeer,
            p -> makeClaim(p.getPartition(), p.getGeneration()));
    }

    /**
     * Make a claim, retrying on failure whilst the partition is still at the original generation.
     *
     * @param partitionId partition ID of the partition to claim
     * @param originalGenerationId The generation of the partition when the claim was started.
     */
    @SuppressWarnings("boxing")
    private void makeClaim(int partitionId, int originalGenerationId) {
        LOG.trace("makeClaim " + partitionId);
        // A fresh ClaimPartition is built for each attempt, including retries, always with the
        // original generation.
        ClaimPartition claimPartition = new ClaimPartition(
            localId,
            compacterFactory,
            compactionFailureHandler,
            originalGenerationId);

        try {
            partitionLogOperations.claimPartition(partitionId, claimPartition).thenAccept(result -> {
                // A null result means the claim did not succeed; whether to try again depends on
                // the current generation.
                if (result == null) {
                    LOG.trace("Failed to claim partition {}", partitionId);
                    maybeRetryClaim(partitionId, originalGenerationId);
                }
                else {
                    // For example, claiming partition 3 that returns generation 5 with file
                    // recovery complete gives PartitionGeneration(3, 5, true).
                    PartitionGeneration notification = new PartitionGeneration(
                        partitionId,
                        result.getNewGeneration(),
                        result.isFileRecoveryComplete());
                    LOG.trace("Claimed partition: {}", notification);

                    // Update the local ownership state before announcing the new generation
                    partitionOwners.onPartitionClaimed(notification, recoverPartition);

                    generationTopic.publish(notification);
                }
            }).exceptionally(t -> {
                // Also receives exceptions thrown inside the thenAccept body. Failures caused by
                // Hazelcast shutting down are not logged at info, but they still go through the
                // retry check.
                if (!(t.getCause() instanceof HazelcastInstanceNotActiveException)) {
                    LOG.info(
                        "CLUSTERING_FAILED_TO_CLAIM_PARTITION",
                        partitionId,
                        t);
                }
                maybeRetryClaim(partitionId, originalGenerationId);
                // Returning null completes the stage normally, so the failure goes no further.
                return null;
            });
        }
        catch (HazelcastInstanceNotActiveException e) {
            // A synchronous throw from claimPartition while Hazelcast is inactive ends this claim
            // without any retry.
            LOG.trace("Failed to claim partition {}. Server shutting down.", partitionId, e);
        }
    }

    @SuppressWarnings("boxing")
    private void maybeRetryClaim(int partitionId, int originalGenerationId) {
        partitionOwners.forPartition(
            partitionId,
            (generation, owned) -> {
                // For example, a claim that began at generation 4 is retried while the partition
                // is still at 4; once it shows 5, the loop stops.
                if (originalGenerationId == generation.getGeneration()) {
                    makeClaim(partitionId, originalGenerationId);
                }
                return null;
            });
    }

    /**
     * Attempts to claim the partition, starting from the generation the
     * local server currently knows for it.
     *
     * @param partitionId partition ID
     */
    @SuppressWarnings("boxing")
    @Override
    public void claimPartition(int partitionId) {
        // Starts from the generation known locally; the owned flag is ignored, so the claim is
        // attempted either way.
        partitionOwners.forPartition(partitionId, (ownedGeneration, owned) -> {
            makeClaim(partitionId, ownedGeneration.getGeneration());
            return null;
        });
    }
}
