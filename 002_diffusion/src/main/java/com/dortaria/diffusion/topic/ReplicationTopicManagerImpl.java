/*
 * Routes topic operations in a cluster through partition ownership, then hands them to the
 * inherited single-server logic. Each replicated path maps to a partition ID. Add, append, edit,
 * update-stream and removal requests run inside partitionOwners.forPartition, which gives a
 * callback the partition's generation and whether this node owns it. Requests fail fast when this
 * node is not the owner or the generation has moved on. The file-recovery and partition-recovery
 * callbacks move replicated topics between FILE_BLOCKED, STALE and CLUSTER. They use the shared
 * fileRecoveryComplete flag and the file-recovery-complete mark on each generation to decide when
 * file-blocked topics may be promoted or must be discarded. Time series range queries on
 * replicated topics are answered from the partition log.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manager of topic trees on replicated topics. This manager should only be used in clusters
 *
 */
@ThreadSafe
public final class ReplicationTopicManagerImpl
    extends TopicManagerImpl
    implements ReplicationTopicServices {

    /**
     * Logger used only for the internationalised clustered topic view message at the end of the
     * class.
     */
    private static final Logger LOG = I18nLogger.getLogger(ReplicationTopicManagerImpl.class);

    private final ReplicationPaths replicationPaths;
    private final PartitionOwners partitionOwners;
    private final ReplicationStreamBroadcaster replicationStreams;
    private final TopicPartitioning partitioning;
    /**
     * Partition log access, used only to answer range queries on replicated topics.
     */
    private final PartitionLogOperations partitionLogOperations;

    /**
     * File recovery is complete if persistence is disabled, or once this manager has been told that it is complete.
     */
    private volatile boolean fileRecoveryComplete;

    /**
     * Constructor
     *
     * @param topicContext                    topic services
     * @param topicFactory                    factory for creating topics
     * @param topicSpecificationFactory       factory for creating and validating topic specifications
     * @param topicRemovalManager             services for removing topics
     * @param topicRemovalPolicyServices      services for scheduling topic removal policies
     * @param serverTopicCount                tracker for topic counts
     * @param licence                         licence
     * @param replicationPaths                replicated topic paths
     * @param partitionOwners                 partition ownership services
     * @param replicationStreams              broadcaster of replication stream events
     * @param partitioning                    partitioner for deterministically assigning path to partition ID
     * @param authorisation                   the authorisation instance to use for topic access checks
     * @param constraintEvaluator             for evaluating update constraints
     * @param topicMetricsSource              the source of counters for topic metrics
     * @param topicViewEvaluation             the evaluation instance for topic views
     * @param delayStore                      the store for scheduled delayed operations
     * @param threadPools                     common thread pools
     * @param topicIdGenerator                common topic ID generating service
     * @param branchMappings                  branch mappings
     * @param persistenceConfig               persistence configuration
     * @param partitionLogOperations          partition log operations
     */
    public ReplicationTopicManagerImpl(
        TopicContext topicContext,
        TopicFactory topicFactory,
        InternalTopicSpecificationFactory topicSpecificationFactory,
        TopicRemovalManager topicRemovalManager,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        ServerTopicCount serverTopicCount,
        LicenceQuery licence,
        ReplicationPaths replicationPaths,
        PartitionOwners partitionOwners,
        ReplicationStreamBroadcaster replicationStreams,
        TopicPartitioning partitioning,
        Authorisation authorisation,
        ConstraintEvaluator constraintEvaluator,
        TopicMetricsSource topicMetricsSource,
        TopicViewEvaluation topicViewEvaluation,
        DelayStore delayStore,
        CommonThreadPools threadPools,
        TopicIdGenerator topicIdGenerator,
        BranchMappingQuery branchMappings,
        PersistenceConfig persistenceConfig,
        PartitionLogOperations partitionLogOperations) {
        // The inherited manager receives every dependency except the replication, partitioning,
        // persistence and partition log ones, which stay in this subclass.
        super(
            topicContext,
            topicFactory,
            topicSpecificationFactory,
            topicRemovalManager,
            topicRemovalPolicyServices,
            serverTopicCount,
            licence,
            authorisation,
            constraintEvaluator,
            topicMetricsSource,
            topicViewEvaluation,
            delayStore,
            threadPools,
            topicIdGenerator,
            branchMappings);
        this.replicationPaths = replicationPaths;
        this.partitionOwners = partitionOwners;
        this.replicationStreams = replicationStreams;
        this.partitioning = partitioning;
        this.partitionLogOperations = partitionLogOperations;
        // With persistence disabled there is nothing to recover from file, so the flag starts true
        // and onPartitionRecoveryComplete promotes and marks partitions straight away.
        this.fileRecoveryComplete = !persistenceConfig.isEnabled();
    }

    /**
     * Replicated adds run inside the partition's ownership check; non-replicated paths and FANOUT
     * operations go straight to the inherited add.
     */
    @Override
    public CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String path,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        if (isReplicated(operationType, path)) {
            return partitionOwners.forPartition(
                partitioning.pathToPartitionId(path),
                (partitionGeneration, owned) -> {
                    // Only APPLICATION adds are rejected when this node is not the owner; other
                    // operation types, such as file recovery, still proceed on a non-owner.
                    if (!owned && operationType == OperationType.APPLICATION) {
                        return CompletableFutures.failedFuture(
                            new com.dortaria.diffusion.client.features.ClusterRepartitionException(
                                "Failed to add topic " + path + " because cluster was repartitioning"));
                    }
                    // This check applies even on the owning node, because the generation itself
                    // carries the file-recovery-complete mark.
                    if (operationType == OperationType.FILE_RECOVERY
                        && partitionGeneration.isFileRecoveryComplete()) {
                        return CompletableFutures.failedFuture(
                            // File recovery for the partition is already complete, so no further file-recovered
                            // topics are accepted.
                            new IncompatibleTopicException(path));
                    }
                    // Calls the inherited six-argument overload with the extra flag set to true;
                    // the non-replicated branch below uses the five-argument form instead.
                    return addTopicAsync(path, operationType, specification, constraint, initialValue, true);
                });
        }
        return super.addTopicAsync(path, operationType, specification, constraint, initialValue);
    }

    /**
     * Update streams on replicated paths need ownership, because the new stream is tied to the
     * partition and its current generation.
     */
    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String path,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        if (isReplicated(OperationType.APPLICATION, path)) {
            return partitionOwners.forPartition(
                partitioning.pathToPartitionId(path),
                (partitionGeneration, owned) -> {
                    // Unlike addTopicAsync, every caller here counts as APPLICATION, so a
                    // non-owner is always rejected.
                    if (!owned) {
                        return CompletableFutures.failedFuture(
                            new com.dortaria.diffusion.client.features.ClusterRepartitionException(
                                "Failed to append to topic " + path + " because cluster was repartitioning"));
                    }
                    // The partition and generation passed here are what the stream methods below
                    // compare a clustered stream ID against.
                    return addTopicAndCreateUpdateStream(
                        path,
                        specification,
                        constraint,
                        initialValue,
                        true,
                        partitionGeneration.getPartition(),
                        partitionGeneration.getGeneration());
                });
        }
        return super.addTopicAndCreateUpdateStream(path, specification, constraint, initialValue);
    }

    /**
     * Replicated time series appends need ownership of the topic's partition; the inherited append
     * runs only once ownership is confirmed.
     */
    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value) {
        // The check uses the topic's own replicated flag rather than the path registry that
        // addTopicAsync consults.
        if (topic.isReplicated()) {
            return forPartition(
                topic.getPath(),
                () -> super.append(topic, principal, dataType, value));
        }
        return super.append(topic, principal, dataType, value);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value,
        long timestamp) {
        if (topic.isReplicated()) {
            return forPartition(
                topic.getPath(),
                () -> super.append(topic, principal, dataType, value, timestamp));
        }
        return super.append(topic, principal, dataType, value, timestamp);
    }

    /**
     * Edits follow the same ownership guard as appends; the authorisation consumer is passed
     * through unchanged to the inherited edit.
     */
    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic,
        String principal,
        DataType<?> dataType,
        IBytes value,
        long originalSequence,
        Consumer<TimeSeries.EventMetadata> authorisation) {
        if (topic.isReplicated()) {
            return forPartition(
                topic.getPath(),
                () -> super.edit(topic, principal, dataType, value, originalSequence, authorisation));
        }
        return super.edit(topic, principal, dataType, value, originalSequence, authorisation);
    }

    /**
     * A clustered update stream is accepted only when this node still owns its partition and the
     * partition generation equals the stream's generation ID. For example, a stream created at
     * generation 4 is rejected with InvalidUpdateStreamException once the partition has moved to
     * generation 5, even on the same owner.
     */
    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
        // Ownership is checked before generation, so a node that lost the partition reports
        // ClusterRepartitionException rather than an invalid stream.
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                updateStreamId.getPartitionId(),
                (partitionGeneration, owned) -> {
                    if (!owned) {
                        return CompletableFutures.failedFuture(
                            new com.dortaria.diffusion.client.features.ClusterRepartitionException(
                                "The partition owner for the update stream changed while routing the request"));
                    }
                    if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                        return CompletableFutures.failedFuture(
                            new InvalidUpdateStreamException("The update stream has been "
                                + "invalidated by a cluster repartition"));
                    }
                    return super.isUpdateStreamValid(updateStreamId);
                });
        }
        return super.isUpdateStreamValid(updateStreamId);
    }

    /**
     * Applies the same ownership-then-generation guard as isUpdateStreamValid before setting the
     * stream's value.
     */
    @Override
    public CompletionStage<Void> streamSetValue(UpdateStreamId updateStreamId, IBytes byteValue) {
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                updateStreamId.getPartitionId(),
                (partitionGeneration, owned) -> {
                    if (!owned) {
                        return CompletableFutures.failedFuture(
                            new com.dortaria.diffusion.client.features.ClusterRepartitionException(
                                "The partition owner for the update stream changed while routing the request"));
                    }
                    if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                        return CompletableFutures.failedFuture(
                            new InvalidUpdateStreamException("The update stream has been "
                                + "invalidated by a cluster repartition"));
                    }
                    return super.streamSetValue(updateStreamId, byteValue);
                });
        }
        return super.streamSetValue(updateStreamId, byteValue);
    }

    /**
     * Applies the same guard as isUpdateStreamValid before applying a delta; non-clustered streams
     * skip it entirely.
     */
    @Override
    public CompletionStage<Void> streamApplyDelta(UpdateStreamId updateStreamId, IBytes byteValue) {
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                updateStreamId.getPartitionId(),
                (partitionGeneration, owned) -> {
                    if (!owned) {
                        return CompletableFutures.failedFuture(
                            new com.dortaria.diffusion.client.features.ClusterRepartitionException(
                                "The partition owner for the update stream changed while routing the request"));
                    }
                    if (partitionGeneration.getGeneration() != updateStreamId.getGenerationId()) {
                        return CompletableFutures.failedFuture(
                            new InvalidUpdateStreamException("The update stream has been "
                                + "invalidated by a cluster repartition"));
                    }
                    return super.streamApplyDelta(updateStreamId, byteValue);
                });
        }
        return super.streamApplyDelta(updateStreamId, byteValue);
    }

    /**
     * Shared by both owned-removal methods so that reference topics are never removed through
     * them.
     */
    private static boolean isReplicatedNonReference(Topic topic) {
        return topic.isReplicated() && !topic.getTopicState().isReference();
    }

    /**
     * Returns the number of owned partitions whose removal succeeded and the total number of
     * topics removed. For example, with three owned partitions removing 2 topics, 0 topics and
     * failing, the pairs are (1,2), (1,0) and (0,0), which sum to (2,2).
     */
    @Override
    public CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(InternalTopicSelector selector) {
        // Matches are grouped by partition first, so each owned partition's removal runs as its
        // own future.
        TopicsByPartition<Topic> topicsToRemove = new TopicsByPartition<>();

        // Reference topics are not removed
        selector.selectFromUnordered(
            getTopicTree(),
            Topic.class,
            t -> {
                // The selector walks the whole tree, including partitions this node does not own;
                // those groups are simply never read below.
                if (isReplicatedNonReference(t)) {
                    topicsToRemove.add(t);
                }
            });

        List<CompletableFuture<Pair<Integer, Integer>>> results = new ArrayList<>();

        // An owned partition with no matching topics still gets a removal call with an empty list
        // and counts toward the first total if it completes. A failure is turned into (0,0), so
        // one partition cannot fail the whole result.
        partitionOwners
            .forAllOwnedPartitions(
                partitionGeneration -> results
                    .add(
                        removeTopicsAsync(topicsToRemove.get(partitionGeneration.getPartition()), OperationType.APPLICATION)
                            .thenApply(n -> Pair.of(1, n))
                            .exceptionally(x -> Pair.of(0, 0))
                            .toCompletableFuture()));
        // allOf only waits for the per-partition futures; each join inside the reduce then returns
        // at once, and addPairs serves as both accumulator and combiner.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture<?>[0]))
            .thenApply(
                x -> results
                    .stream()
                    .reduce(
                        Pair.of(0, 0),
                        (p, q) -> addPairs(p, q.join()),
                        ReplicationTopicManagerImpl::addPairs));
    }

    /**
     * Adds two pairs element by element; the first elements count partitions and the second count
     * topics.
     */
    private static Pair<Integer, Integer> addPairs(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
        return Pair.of(a.getFirst() + b.getFirst(), a.getSecond() + b.getSecond());
    }

    /**
     * Completes with false when the path has no topic or its topic is not a replicated
     * non-reference topic. When this node does not own the path's partition, it fails instead.
     */
    @Override
    public CompletionStage<Boolean> removeOwnedReplicatedTopic(String topicPath) {
        // The lookup happens before the ownership callback, so the topic removed is the one
        // present when the request arrived.
        Topic topic = getTopicTree().findTopic(topicPath);

        return partitionOwners.forPartition(
            partitioning.pathToPartitionId(topicPath),
            (partitionGeneration, owned) -> {
                if (!owned) {
                    return CompletableFutures.failedFuture(
                        new com.dortaria.diffusion.client.features.ClusterRepartitionException("Not "
                            + "owner of partition for path " + topicPath));
                }
                if (topic != null && isReplicatedNonReference(topic)) {
                    return removeTopicAsync(topic, OperationType.APPLICATION);
                }
                // A missing topic is reported as false rather than as an error.
                return CompletableFuture.completedFuture(false);
            });
    }

    /**
     * Runs once this node's file recovery finishes. It releases non-replicated topics in place,
     * records the node-wide flag, then promotes file-blocked replicated topics partition by
     * partition for the partitions this node owns.
     */
    @Override
    public void onFileRecoveryComplete() {
        // Only replicated FILE_BLOCKED topics are collected; the filter also changes the state of
        // non-replicated ones as a side effect.
        TopicsByPartition<UniversalTopic> fileRecoveredTopics = new TopicsByPartition<>();
        getTopicTree()
            .streamOf(UniversalTopic.class)
            .filter(t -> {
                if (t.isReplicated()) {
                    return t.getTopicState() == TopicState.FILE_BLOCKED;
                }
                // Non-replicated topics are unblocked in place; only replicated topics are collected for promotion
                t.casState(TopicState.FILE_BLOCKED, TopicState.FILE);
                return false;
            })
            .forEach(fileRecoveredTopics::add);

        // Set after the tree walk and before the owned partitions are processed. Any later
        // onPartitionRecoveryComplete call then promotes file-blocked topics itself and marks its
        // partition complete.
        fileRecoveryComplete = true;

        partitionOwners.forAllOwnedPartitions(partitionGeneration -> {
            int partition = partitionGeneration.getPartition();
            // Topics are filtered again because a topic's state or removal mark may have changed
            // since it was collected. Promotion asserts FILE_BLOCKED, so stale entries must be
            // dropped first.
            List<UniversalTopic> fileRecoveredForPartition =
                fileRecoveredTopics
                    .get(partition)
                    .stream()
                    .filter(t -> t.getTopicState() == TopicState.FILE_BLOCKED && !t.isRemoved())
                    .collect(Collectors.toList());
            // Both branches promote. Only a generation not yet marked complete is also recorded in
            // the recovery logger and announced to other nodes with the mark set.
            if (partitionGeneration.isFileRecoveryComplete()) {
                promoteFileRecoveredTopics(fileRecoveredForPartition);
            }
            else {
                promoteFileRecoveredTopics(fileRecoveredForPartition);

                // Recorded before the broadcast, so the local recovery log holds the completion
                // before other nodes are told.
                getRecoveryLogger().markPartitionFileRecoveryComplete(partition);

                // Tell other nodes that file recovery for the partition is complete
                partitionOwners.executeInAfterActionOrder(
                    partition,
                    () -> replicationStreams.broadcastPartitionEvent(
                        new PartitionEvent(
                            PartitionEvent.Type.PARTITION_RECOVERED,
                            partitionGeneration.withFileRecoveryComplete())));
            }
        });
    }

    /**
     * Promote file-recovered topics to CLUSTER state, returning them to FILE_BLOCKED if the cluster repartitions.
     *
     * @param topics a list of topics to promote
     */
    private void promoteFileRecoveredTopics(List<UniversalTopic> topics) {
        // An empty list skips the recovery logger and the multiplexer broadcast entirely.
        if (!topics.isEmpty()) {
            // Callers pass only FILE_BLOCKED topics, so the asserting transition is expected to
            // succeed for each one.
            topics.forEach(t -> t.assertAndSetState(TopicState.FILE_BLOCKED, TopicState.CLUSTER));

            // The recovery logger receives a callback that, through the multiplexer, enables
            // replication for each promoted topic and sends its value. No caller in this class
            // waits on the returned future.
            getRecoveryLogger()
                .promoteFileRecoveredTopicsToCluster(
                    OperationType.FILE_TO_CLUSTER,
                    topics,
                    () -> getMultiplexerManager().broadcast(
                        state -> topics
                            .forEach(t -> state.enableReplicationAndSendValue(t))))
                .exceptionally(e -> {
                    // The failure may arrive wrapped in CompletionException, so it is unwrapped
                    // before its type is tested.
                    Throwable ex = e instanceof CompletionException
                        ? e.getCause()
                        : e;
                    // On a repartition the topics go back to FILE_BLOCKED, so a later recovery of
                    // the partition can promote them again. Other failures leave them in CLUSTER.
                    if (ex instanceof ClusterRepartitionException) {
                        topics.forEach(t -> t.assertAndSetState(TopicState.CLUSTER, TopicState.FILE_BLOCKED));
                    }
                    // The failure is rethrown so the stage stays exceptional instead of completing
                    // normally.
                    throw new CompletionException(ex);
                });
        }
    }

    /**
     * Prepares a partition for recovery. It returns the topics that survive, and removes the rest
     * in the background without waiting.
     */
    @Override
    public List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration partitionGeneration)
        throws NotPartitionOwnerException {
        List<UniversalTopic> result = new ArrayList<>();
        List<UniversalTopic> topicsToRemove = new ArrayList<>();
        visitPartition(
            partitionGeneration.getPartition(),
            t -> {
                TopicState state = t.getTopicState();
                // A FILE_BLOCKED topic is kept only while its partition's file recovery is
                // unfinished. Once that is complete, no file-recovered topic may join the
                // partition, so it is removed.
                if (state == TopicState.FILE_BLOCKED) {
                    assert !t.isRemoved() : t;
                    if (partitionGeneration.isFileRecoveryComplete()) {
                        topicsToRemove.add(t);
                        return;
                    }
                }
                else {
                    // Every other topic becomes STALE. Recovery then brings it back to CLUSTER,
                    // and onPartitionRecoveryComplete deletes any that stay STALE.
                    t.assertAndSetState(state, TopicState.STALE);
                    // The removed mark is cleared so the topic can take part in recovery even if
                    // an earlier removal was under way.
                    if (t.isRemoved()) {
                        t.unmarkRemoved();
                    }
                    // Topics whose view is not ready are removed rather than recovered.
                    if (!t.isTopicViewReady()) {
                        topicsToRemove.add(t);
                        return;
                    }
                }
                result.add(t);
            });
        // Remove file-blocked topics of a partition whose file recovery is complete, and topics whose views are not
        // ready
        removeTopicsAsync(topicsToRemove, OperationType.CLUSTER_RECOVERY);
        // The list is built before the background removals finish, so it holds only topics kept
        // for recovery.
        return result;
    }

    /**
     * Finishes recovery of a partition and returns the generation to use from now on. That
     * generation carries the file-recovery-complete mark when this node's file recovery had
     * already ended.
     */
    @Override
    public PartitionGeneration onPartitionRecoveryComplete(
        PartitionGeneration partitionGeneration,
        List<UniversalTopic> existingTopics) {
        // The filter removes STALE topics, collects FILE_BLOCKED ones aside, and keeps CLUSTER
        // ones untouched. The assertion allows only these three states.
        List<UniversalTopic> fileBlocked = new ArrayList<>();
        List<Topic> topicsToRemove =
            existingTopics
                .stream()
                .filter(topic -> {
                    TopicState state = topic.getTopicState();
                    switch (state) {
                    case STALE:
                        return true;
                    case FILE_BLOCKED:
                        fileBlocked.add(topic);
                        return false;
                    default:
                        assert state == TopicState.CLUSTER : topic;
                        return false;
                    }
                })
                .collect(Collectors.toList());
        // The volatile flag is read once, so promotion and the completion mark below act on the
        // same value.
        boolean frc = fileRecoveryComplete;
        if (frc) {
            // Without node-wide file recovery, file-blocked topics stay blocked until
            // onFileRecoveryComplete promotes them.
            promoteFileRecoveredTopics(fileBlocked);
        }
        // STALE topics were not refreshed by recovery, so they are deleted; this runs in the
        // background and is not awaited.
        removeTopicsAsync(topicsToRemove, OperationType.CLUSTER_RECOVERY);

        // The partition is marked and a new generation returned only the first time. If the
        // generation already carries the mark, it is returned unchanged.
        if (frc && !partitionGeneration.isFileRecoveryComplete()) {
            getRecoveryLogger().markPartitionFileRecoveryComplete(partitionGeneration.getPartition());
            return partitionGeneration.withFileRecoveryComplete();
        }

        return partitionGeneration;
    }

    /**
     * Visits each replicated topic whose path maps to the given partition. The whole tree is
     * scanned, so cost grows with the tree's size rather than the partition's.
     */
    private void visitPartition(
        int partition,
        LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<UniversalTopic, NotPartitionOwnerException> visitor)
        throws NotPartitionOwnerException {
        // rethrow lets the visitor throw the checked NotPartitionOwnerException from inside the
        // stream; it reaches this method's caller.
        getTopicTree()
            .streamOf(UniversalTopic.class)
            .filter(t -> t.isReplicated() && partitioning.pathToPartitionId(t.getPath()) == partition)
            .forEach(LambdaCheckedExceptionWorkarounds.rethrow(visitor));
    }

    /**
     * FANOUT operations are never treated as replicated, whatever the path; otherwise the
     * replication path registry decides.
     */
    private boolean isReplicated(OperationType operationType, String path) {
        return operationType != OperationType.FANOUT && replicationPaths.isReplicated(path);
    }

    /**
     * Ownership guard shared by time series append and edit. The action supplier runs only on the
     * owner, inside the partition callback.
     */
    private <R> CompletionStage<R> forPartition(String path, Supplier<CompletionStage<R>> action) {
        int partition = partitioning.pathToPartitionId(path);
        return partitionOwners.forPartition(
            partition,
            (partitionGeneration, owned) -> {
                // Unlike addTopicAsync, there is no exception for non-APPLICATION operations; any
                // non-owner fails.
                if (!owned) {
                    return CompletableFutures.failedFuture(
                        new ClusterRepartitionException("Operation on topic " + path
                            + " failed because cluster was repartitioning"));
                }
                return action.get();
            });
    }

    /**
     * Collection of lists of entries implementing {@code PathBinding}, split by partition.
     *
     * @param <E> the type of item
     */
    @NotThreadSafe
    private final class TopicsByPartition<E extends PathBinding> {
        /**
         * Indexed by partition ID and sized to the partition count; a slot stays absent until a
         * topic for that partition is added.
         */
        private final ExpandableArray<List<E>> byPartition;

        TopicsByPartition() {
            byPartition = new ExpandableArray<>(partitionOwners.getPartitionCount());
        }

        /**
         * Returns an empty list for a partition with no entries, so callers can stream or pass it
         * without a null check.
         */
        List<E> get(int partition) {
            return byPartition.getOrDefault(partition, Collections.emptyList());
        }

        /**
         * The partition is recomputed from the entry's path on each add, using the same
         * partitioning as the rest of the manager.
         */
        void add(E topic) {
            byPartition.computeIfAbsent(partitioning.pathToPartitionId(topic.getPath()), ArrayList::new).add(topic);
        }
    }

    /**
     * A FILE_BLOCKED replicated topic is queried through the inherited local path; every other
     * replicated topic is queried through the partition log.
     */
    @Override
    protected CompletionStage<RangeQueryResult> rangeQuery(
        Topic topic,
        TimeSeriesQueryable queryable,
        RangeQueryParameters parameters) {
        // Replicated topics not blocked by file recovery are queried from the partition log.
        if (topic.isReplicated() && topic.getTopicState() != TopicState.FILE_BLOCKED) {
            return
                partitionLogOperations
                    .rangeQuery(partitioning.pathToPartitionId(topic.getPath()), topic.getPath(), parameters)
                    .thenApply(
                        result -> {
                            // A null log result means the partition log has no such topic, so it
                            // is reported as NoSuchTopicException.
                            if (result == null) {
                                throw new NoSuchTopicException("Topic does not exist");
                            }
                            return result;
                        });
        }
        return super.rangeQuery(topic, queryable, parameters);
    }

    /**
     * The clustered form of this message is logged at error level, keyed by the view name.
     */
    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String viewName) {
        LOG.error("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES_CLUSTERED", viewName);
    }
}
