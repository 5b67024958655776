/*
 * Claims partitions for this server when a replication session to a peer is lost, and also on
 * explicit request. Each claim goes through the partition log operations asynchronously, and its
 * outcome is handled on the background pool. A null result, or any failure other than Hazelcast
 * shutdown, triggers a retry that proceeds only while the partition's generation is unchanged. A
 * successful claim first updates the local partition owners, which runs recovery, and then
 * publishes the new generation on a Hazelcast topic. The constructor also registers a reclaimer in
 * the Hazelcast user context, which feeds claims made elsewhere into the same completion path.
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
import com.dortaria.diffusion.replication.topic.log.ReclaimMergingPartition;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ExceptionUtils;

import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Asynchronously orchestrates claiming of partitions on replication stream disconnect.
 */
public final class PartitionClaimerImpl implements ReplicationSessionPartitionClaimer {
    private static final Logger LOG = I18nLogger.getLogger(PartitionClaimerImpl.class);
    private final PersistenceCompacterFactory compacterFactory;
    private final RecoverPartition recoverPartition;
    private final CompactionFailureHandler compactionFailureHandler;
    private final PartitionOwners partitionOwners;
    private final ITopic<PartitionGeneration> generationTopic;
    private final PartitionLogOperations partitionLogOperations;
    private final Executor backgroundThreadPool;
    private final String localId;

    /**
     * Constructor.
     *
     * @param hazelcast hazelcast
     * @param compacterFactory compacter factory
     * @param recoverPartition partition recovery mechanism
     * @param compactionFailureHandler compaction failure handler
     * @param partitionOwners partition owners manager
     * @param partitionLogOperations partition log operations
     * @param serverThreadPools server thread pools
     */
    public PartitionClaimerImpl(
            HazelcastInstance hazelcast,
            PersistenceCompacterFactory compacterFactory,
            RecoverPartition recoverPartition,
            CompactionFailureHandler compactionFailureHandler,
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations,
            CommonThreadPools serverThreadPools) {
        this.compacterFactory = compacterFactory;
        this.recoverPartition = recoverPartition;
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionOwners = partitionOwners;
        // Topic on which the new generation from each successful claim is published to cluster
        // members.
        this.generationTopic = hazelcast.getTopic("df.hz.newgeneration");
        this.partitionLogOperations = partitionLogOperations;
        this.backgroundThreadPool = serverThreadPools.getBackgroundThreadPool();
        // This member's diffusion.id attribute, passed to every ClaimPartition that makeClaim
        // creates.
        this.localId = hazelcast.getCluster().getLocalMember().getAttribute("diffusion.id");
        // Registered under the Reclaimer class name so code holding the Hazelcast instance can
        // look it up; it goes through onClaimedAsync, so the caller's thread is not used to update
        // owners or publish.
        hazelcast.getUserContext().put(ReclaimMergingPartition.Reclaimer.class.getName(),
                (ReclaimMergingPartition.Reclaimer) this::onClaimedAsync);
    }

    @Override
    public void tryClaimLostPeersPartitions(ReplicationSession lostPeer) {
        // The generation recorded here is what every later retry of the same claim compares
        // against.
        this.partitionOwners.forAllPartitionsOwnedByReplicationStream(lostPeer,
                generation -> makeClaim(generation.getPartition(), generation.getGeneration()));
    }

    private void makeClaim(int partitionId, int originalGenerationId) {
        LOG.trace("makeClaim {}", Integer.valueOf(partitionId));

        final ClaimPartition claimPartition = new ClaimPartition(
                this.localId,
                this.compacterFactory,
                this.compactionFailureHandler,
                originalGenerationId);

        // Both continuations run on the background pool; the exceptionally stage also catches
        // exceptions thrown by the accept step, including those from onClaimed.
        this.partitionLogOperations.claimPartition(partitionId, claimPartition).thenAcceptAsync(
                result -> {
                    if (result == null) {
                        LOG.trace("Failed to claim partition {}", Integer.valueOf(partitionId));
                        maybeRetryClaim(partitionId, originalGenerationId);
                    } else {
                        onClaimed(partitionId, result);
                    }
                },
                this.backgroundThreadPool).exceptionallyAsync(
                        t -> {
                            // A HazelcastInstanceNotActiveException cause means the local instance
                            // has shut down, so the claim is dropped silently; any other failure
                            // is logged and retried.
                            if (!ExceptionUtils.causeIs(t, HazelcastInstanceNotActiveException.class)) {
                                LOG.info(
                                        "CLUSTERING_FAILED_TO_CLAIM_PARTITION",
                                        Integer.valueOf(partitionId),
                                        t);
                                maybeRetryClaim(partitionId, originalGenerationId);
                            }

                            // Returning null completes the chain normally, so the failure goes no
                            // further.
                            return null;
                        },
                        this.backgroundThreadPool);
    }

    private void maybeRetryClaim(int partitionId, int originalGenerationId) {
        this.partitionOwners.forPartition(
                partitionId,
                (generation, owned) -> {
                    // Retries only if the partition still has the generation the first claim
                    // started from. A claim begun at generation 5 is retried while the generation
                    // reads 5, and stops once another claim moves it to 6. Retries start
                    // immediately, with no delay or count limit.
                    if (originalGenerationId == generation.getGeneration()) {
                        makeClaim(partitionId, originalGenerationId);
                    }

                    return null;
                });
    }

    @Override
    public void claimPartition(int partitionId) {
        this.partitionOwners.forPartition(
                partitionId,
                (generation, owned) -> {
                    // Uses the generation current at this moment as the original for this claim
                    // and all its retries.
                    makeClaim(partitionId, generation.getGeneration());

                    return null;
                });
    }

    private void onClaimed(int partitionId, ClaimPartitionResult result) {
        final PartitionGeneration notification = new PartitionGeneration(
                partitionId,
                result.getNewGeneration(),
                result.isFileRecoveryComplete());
        LOG.trace("Claimed partition: {}", notification);

        // Local owners are updated, with recoverPartition handling recovery, before the generation
        // is published, so members learn of the new generation only after this server has recorded
        // it.
        this.partitionOwners.onPartitionClaimed(
                notification,
                this.recoverPartition);

        this.generationTopic.publish(notification);
    }

    private void onClaimedAsync(int partitionId, ClaimPartitionResult result) {
        // Hands the completion to the background pool, the same pool that makeClaim's callbacks
        // use.
        this.backgroundThreadPool.execute(() -> onClaimed(partitionId, result));
    }
}
