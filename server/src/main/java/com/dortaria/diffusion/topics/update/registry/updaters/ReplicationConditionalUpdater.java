/*
 * Routes four kinds of topic update (set, create update stream, create stream and set, apply JSON
 * patch) so that a replicated topic is only updated where its partition is owned. Each public
 * method first resolves the selector through the inherited lookupTopic. For a replicated topic, it
 * then maps the topic path to a partition id and asks partitionOwners whether that partition is
 * owned. If it is owned, the resolved topic goes to the inherited per-topic overload; if not,
 * failedNotOwned returns a failed future. Non-replicated topics skip the ownership query and go
 * straight to the same overload.
 */
package com.dortaria.diffusion.topics.update.registry.updaters;

import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A extension of {@link ConditionalUpdaterImpl} that is aware of cluster partitioning.
 *
 */
public final class ReplicationConditionalUpdater extends ConditionalUpdaterImpl {

    /**
     * Maps a topic path to the partition id whose ownership is queried in every replicated-topic
     * branch.
     */
    private final TopicPartitioning partitioning;
    /**
     * Asked once per replicated request, with a callback that receives the partition generation
     * and an ownership flag.
     */
    private final PartitionOwners partitionOwners;

    /**
     * Constructor.
     *
     * @param topicTree  the topic tree
     * @param constraintEvaluator    the constraint evaluator
     * @param indexCache             the index cache
     * @param jsonPatcher            the json patcher
     * @param partitioning           the partitioning
     * @param partitionOwners        the partition owners
     */
    public ReplicationConditionalUpdater(
        TopicTree topicTree,
        ConstraintEvaluator constraintEvaluator,
        CborIndexCache indexCache,
        JSONPatcher jsonPatcher,
        TopicPartitioning partitioning,
        PartitionOwners partitionOwners) {

        // The superclass keeps the tree, evaluator, cache and patcher; the two fields added here
        // serve only the partition routing.
        super(topicTree, constraintEvaluator, indexCache, jsonPatcher);
        this.partitioning = partitioning;
        this.partitionOwners = partitionOwners;
    }

    /**
     * Resolves the topic asynchronously, then applies the value under the constraint through the
     * inherited set(topic, value, constraint). For a replicated topic that call is made only when
     * the ownership callback reports the partition as owned.
     */
    @Override
    public CompletionStage<Void> set(
        String topicSelector,
        TopicType requiredType,
        IBytes value,
        UpdateConstraint constraint) {

        return lookupTopic(
            topicSelector,
            requiredType).thenCompose(topic -> {
        
                if (topic.isReplicated()) {
                
                // The partition generation from the callback is not used by set, unlike the
                // update-stream methods below.
                return partitionOwners.forPartition(
                    partitioning.pathToPartitionId(topic.getPath()),
                    (partitionGeneration, owned) -> {
                    
                        if (owned) {
                            return set(topic, value, constraint);
                        }
                        else {
                            // The caller gets a ClusterRepartitionException in place of the
                            // update.
                            return failedNotOwned(topic);
                        }
                
                    });
            
                }
                else {
                    return set(topic, value, constraint);
                }
            
            });
    }

    /**
     * Follows the same routing as set, but an owned replicated topic passes its partition number
     * and generation into stream creation.
     */
    @Override
    public CompletionStage<CreateUpdateStreamResponse> createUpdateStream(
        String topicSelector,
        TopicType requiredType,
        UpdateConstraint constraint) throws AccessDeniedException {

        return lookupTopic(
            topicSelector,
            requiredType).thenCompose(topic -> {
            
                if (topic.isReplicated()) {
                
                    return partitionOwners.forPartition(
                        partitioning.pathToPartitionId(topic.getPath()),
                        (partitionGeneration, owned) -> {
                            if (owned) {
                                return createUpdateStream(
                                    topic,
                                    constraint,
                                    partitionGeneration.getPartition(),
                                    partitionGeneration.getGeneration());
                                
                            }
                            else {
                                return failedNotOwned(topic);
                            }
                        });
                }
            
                // Reached only for non-replicated topics, because the replicated branch always
                // returns; -1 is supplied for both partition and generation in that case.
                return createUpdateStream(
                    topic,
                    constraint,
                    -1,
                    -1);
            });
    }

    /**
     * Creates a stream with an initial value; the routing matches createUpdateStream, with the
     * byte value carried through to the inherited overload.
     */
    @Override
    public CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSet(
        String topicSelector,
        TopicType requiredType,
        IBytes byteValue,
        UpdateConstraint constraint) throws AccessDeniedException {

        return lookupTopic(
            topicSelector,
            requiredType).thenCompose(topic -> {
            
                if (topic.isReplicated()) {
                
                    return partitionOwners.forPartition(
                        partitioning.pathToPartitionId(topic.getPath()),
                        (partitionGeneration, owned) -> {
                            if (owned) {
                                return createUpdateStreamAndSet(
                                    topic,
                                    byteValue,
                                    constraint,
                                    partitionGeneration.getPartition(),
                                    partitionGeneration.getGeneration());
                            }
                            else {
                                return failedNotOwned(topic);
                            }
                        
                        });
                }
            
                // Non-replicated case: as in createUpdateStream, -1 is supplied for both partition
                // and generation.
                return createUpdateStreamAndSet(
                    topic,
                    byteValue,
                    constraint,
                    -1,
                    -1);
                });
    }

    /**
     * Resolves the selector with the JSON type and an extra false argument that the other methods
     * do not pass, then routes the patch by partition ownership. The resulting stage carries the
     * Integer produced by the inherited applyJsonPatch.
     */
    @Override
    public CompletionStage<Integer> applyJsonPatch(
        String topicSelector,
        String patch,
        UpdateConstraint constraint) {

        return lookupTopic(
            topicSelector,
            TopicType.JSON,
            false)
            .thenCompose(topic -> {
                if (topic.isReplicated()) {

                    return partitionOwners
                        .forPartition(
                            partitioning.pathToPartitionId(topic.getPath()),
                            (partitionGeneration, owned) -> {
                                if (owned) {
                                    return applyJsonPatch(topic, patch, constraint);
                                }
                                else {
                                    return failedNotOwned(topic);
                                }
                            });

                }
                else {
                    return applyJsonPatch(topic, patch, constraint);
                }
            });
    }

    /**
     * The type parameter is inferred at each call site, so one helper serves the Void,
     * CreateUpdateStreamResponse and Integer results. For a path a/b the message reads "The
     * partition owner for a/b changed while routing the request".
     */
    private static <T> CompletableFuture<T> failedNotOwned(UniversalTopic topic) {
        return CompletableFuture.failedFuture(
            new ClusterRepartitionException("The partition owner for "
                + topic.getPath() + " changed while routing the request"));
    }

    @Override
    public String toString() {
        // Reports only the simple class name, ReplicationConditionalUpdater.
        return getClass().getSimpleName();
    }

}
