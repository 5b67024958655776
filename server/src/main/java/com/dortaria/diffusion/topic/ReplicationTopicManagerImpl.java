/*
 * Routes topic adds, update-stream writes, time-series appends, edits and range queries, and
 * removals for replicated topic paths through a partition-ownership check before handing them to
 * the base topic manager. Non-replicated paths go straight to the superclass. Each replicated path
 * is mapped to a partition id, and the work runs inside partitionOwners.forPartition, failing with
 * a repartition exception when this member does not own that partition. Topics restored from
 * persistence sit in FILE_BLOCKED state until file recovery finishes, when they are promoted to
 * CLUSTER. This happens either server-wide in onFileRecoveryComplete or per partition in
 * onPartitionRecoveryStarted followed by onPartitionRecoveryComplete, with the volatile
 * fileRecoveryComplete flag shared between these paths.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddClusterRepartitionException;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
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
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Topic manager implementation for replication topics.
 */
@ThreadSafe
public final class ReplicationTopicManagerImpl extends TopicManagerImpl implements ReplicationTopicServices {
    private static final Logger LOG = I18nLogger.getLogger(ReplicationTopicManagerImpl.class);

    private final ReplicationPaths replicationPaths;
    private final PartitionOwners partitionOwners;
    private final ReplicationStreamBroadcaster replicationStreams;
    /**
     * Maps a topic path to its partition id; every ownership check and partition walk in this
     * class goes through it.
     */
    private final TopicPartitioning partitioning;
    private final PartitionLogOperations partitionLogOperations;

    /**
     * Read by onPartitionRecoveryComplete and set to true by onFileRecoveryComplete, possibly on
     * different threads, hence volatile; once true it is never reset here.
     */
    private volatile boolean fileRecoveryComplete;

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
        // With persistence disabled the flag starts true, so partition recovery promotes and marks
        // partitions without waiting for onFileRecoveryComplete.
        this.fileRecoveryComplete = !persistenceConfig.isEnabled();
    }

    /**
     * Synchronous add. A replicated APPLICATION add runs under the partition lock with
     * AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS and throws TopicAddClusterRepartitionException when this
     * member is not the owner. Other replicated operation types skip the ownership check but still
     * add the topic as replicated. Any add or access failure is debug-logged and rethrown
     * unchanged.
     */
    @Override
    protected Pair<UniversalTopic, TopicControl.AddTopicResult> addTopicInternal(
            String path,
            OperationType operationType,
            TopicSpecification specification,
            RemoteTopicOrigin remoteTopicOrigin) throws TopicAddException, AccessDeniedException {
        try {
            final boolean isReplicated = isReplicated(operationType, path);
            if (isReplicated) {
                // The asynchronous overload handles replicated file-recovery adds, so they are not
                // expected on this synchronous path; the assertion only fires with -ea.
                assert operationType != OperationType.FILE_RECOVERY : operationType;
                if (operationType == OperationType.APPLICATION) {
                    return debugLogAddedTopic(
                            path,
                            partitionOwners.forPartition(
                                    partitioning.pathToPartitionId(path),
                                    (g, isOwner) -> {
                                        if (!isOwner) {
                                            throw new TopicAddClusterRepartitionException(path);
                                        }
                                        // The true flag marks the topic as replicated. The remote
                                        // origin is dropped here and passed as null, because
                                        // application adds do not carry one.
                                        return unconstrainedAddTopic(path, operationType, specification, true, null);
                                    },
                                    PartitionOwners.ForPartitionConcurrency.AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS));
                }
            }
            // Reached for non-replicated paths and for replicated adds of other operation types;
            // the remote origin is forwarded only here.
            return debugLogAddedTopic(
                    path,
                    unconstrainedAddTopic(path, operationType, specification, isReplicated, remoteTopicOrigin));
        }
        catch (TopicAddException | AccessDeniedException ex) {
            LOG.debug("Failed to add topic {}", path, ex);
            throw ex;
        }
    }

    /**
     * Returns its argument unchanged so it can wrap a return expression while logging the outcome.
     */
    private static Pair<UniversalTopic, TopicControl.AddTopicResult> debugLogAddedTopic(
            String path,
            Pair<UniversalTopic, TopicControl.AddTopicResult> result) {
        LOG.debug("Added topic {} -> {}", path, result);
        return result;
    }

    /**
     * Asynchronous add. For replicated paths, only APPLICATION adds fail when this member is not
     * the owner; other operation types continue regardless of ownership. A FILE_RECOVERY add is
     * refused with IncompatibleTopicException once the partition generation records that file
     * recovery is complete, so persisted state cannot overwrite a partition already recovered.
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
                    (g, isOwner) -> {
                        if (!isOwner && operationType == OperationType.APPLICATION) {
                            return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                    "Failed to add topic " + path + " because cluster was repartitioning"));
                        }
                        if (operationType == OperationType.FILE_RECOVERY
                                && g.isFileRecoveryComplete()) {
                            // file recovery is already complete for this partition
                            return CompletableFutures.failedFuture(new IncompatibleTopicException(path));
                        }
                        // Delegates to the inherited overload with the replicated flag set.
                        return addTopicAsync(path, operationType, specification, constraint, initialValue, true);
                    });
        }
        else {
            return super.addTopicAsync(path, operationType, specification, constraint, initialValue);
        }
    }

    /**
     * Always checked as an APPLICATION operation. The owner passes the current partition and
     * generation into the new update stream, which lets later stream calls detect that a
     * repartition has happened since the stream was created.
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
                    (g, isOwner) -> {
                        if (isOwner) {
                            return addTopicAndCreateUpdateStream(
                                    path,
                                    specification,
                                    constraint,
                                    initialValue,
                                    true,
                                    g.getPartition(),
                                    g.getGeneration());
                        }
                        else {
                            return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                    "Failed to append to topic " + path + " because cluster was repartitioning"));
                        }
                    });
        }
        else {
            return super.addTopicAndCreateUpdateStream(path, specification, constraint, initialValue);
        }
    }

    /**
     * Replication is decided by the topic's own flag rather than by its path; the forPartition
     * helper fails with ClusterRepartitionException when this member is not the owner.
     */
    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
            TimeSeriesTopic topic,
            String principal,
            DataType<?> dataType,
            IBytes value) {
        if (topic.isReplicated()) {
            return forPartition(topic.getPath(), () -> super.append(topic, principal, dataType, value));
        }
        else {
            return super.append(topic, principal, dataType, value);
        }
    }

    /**
     * Same ownership routing as the other append, with a caller-supplied timestamp.
     */
    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
            TimeSeriesTopic topic,
            String principal,
            DataType<?> dataType,
            IBytes value,
            long timestamp) {
        if (topic.isReplicated()) {
            return forPartition(topic.getPath(), () -> super.append(topic, principal, dataType, value, timestamp));
        }
        else {
            return super.append(topic, principal, dataType, value, timestamp);
        }
    }

    /**
     * Same ownership routing as append. The authorisation consumer is passed through untouched to
     * the superclass.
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
            return forPartition(topic.getPath(), () -> super.edit(topic, principal, dataType, value, originalSequence, authorisation));
        }
        else {
            return super.edit(topic, principal, dataType, value, originalSequence, authorisation);
        }
    }

    /**
     * A clustered stream id carries the partition and generation captured when the stream was
     * created. The stream is valid only if this member still owns that partition and the
     * generation is unchanged. For example, a stream created in generation 3 fails with
     * InvalidUpdateStreamException once the owner's generation becomes 4. A non-owner answers with
     * ClusterRepartitionException instead, so the two cases can be told apart.
     */
    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                    updateStreamId.getPartitionId(),
                    (g, isOwner) -> {
                        if (isOwner) {
                            if (g.getGeneration() == updateStreamId.getGenerationId()) {
                                return super.isUpdateStreamValid(updateStreamId);
                            }
                            else {
                                return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                                        "The update stream has been invalidated by a cluster repartition"));
                            }
                        }
                        else {
                            return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                    "The partition owner for the update stream changed while routing the request"));
                        }
                    });
        }
        else {
            return super.isUpdateStreamValid(updateStreamId);
        }
    }

    /**
     * Applies the same owner and generation check as isUpdateStreamValid before setting the value.
     */
    @Override
    public CompletionStage<?> streamSetValue(UpdateStreamId updateStreamId, IBytes byteValue) {
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                    updateStreamId.getPartitionId(),
                    (g, isOwner) -> {
                        if (isOwner) {
                            if (g.getGeneration() == updateStreamId.getGenerationId()) {
                                return super.streamSetValue(updateStreamId, byteValue);
                            }
                            else {
                                return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                                        "The update stream has been invalidated by a cluster repartition"));
                            }
                        }
                        else {
                            return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                    "The partition owner for the update stream changed while routing the request"));
                        }
                    });
        }
        else {
            return super.streamSetValue(updateStreamId, byteValue);
        }
    }

    /**
     * Applies the same owner and generation check as isUpdateStreamValid before applying the
     * delta.
     */
    @Override
    public CompletionStage<?> streamApplyDelta(UpdateStreamId updateStreamId, IBytes byteValue) {
        if (updateStreamId.isClustered()) {
            return partitionOwners.forPartition(
                    updateStreamId.getPartitionId(),
                    (g, isOwner) -> {
                        if (isOwner) {
                            if (g.getGeneration() == updateStreamId.getGenerationId()) {
                                return super.streamApplyDelta(updateStreamId, byteValue);
                            }
                            else {
                                return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                                        "The update stream has been invalidated by a cluster repartition"));
                            }
                        }
                        else {
                            return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                    "The partition owner for the update stream changed while routing the request"));
                        }
                    });
        }
        else {
            return super.streamApplyDelta(updateStreamId, byteValue);
        }
    }

    /**
     * Reference topics are left out of the replicated removal and recovery removal paths that use
     * this test.
     */
    private static boolean isReplicatedNonReference(Topic topic) {
        return topic.isReplicated() && !topic.getTopicState().isReference();
    }

    /**
     * For APPLICATION removals the wrapped filter gives the same answer as the caller's filter and
     * only adds an assertion, active with -ea, that no matched topic is replicated. Replicated
     * topics are removed through the owned-partition methods below.
     */
    @Override
    public int removeTopics(Collection<? extends Topic> topics, Predicate<? super Topic> filter, OperationType operationType) {
        if (operationType == OperationType.APPLICATION) {
            return super.removeTopics(
                    topics,
                    t -> {
                        boolean matches = filter.test(t);
                        if (matches) {
                            assert !t.isReplicated() : t;
                            return true;
                        }
                        return false;
                    },
                    OperationType.APPLICATION);
        }
        else {
            return super.removeTopics(topics, filter, operationType);
        }
    }

    /**
     * Completes with a pair: the first value counts owned partitions whose removal succeeded, and
     * the second counts topics removed. Selected topics in partitions this member does not own are
     * grouped but never removed. For example, owned partitions removing 2 and 5 topics, plus one
     * failing partition, yield (2, 7).
     */
    @Override
    public CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(InternalTopicSelector selector) {
        // Group the selected replicated topics by partition, then remove those of each owned partition
        TopicsByPartition topicsToRemove = new TopicsByPartition(partitionOwners.getPartitionCount());
        selector.selectFromUnordered(
                getTopicTree(),
                Topic.class,
                t -> {
                    if (isReplicatedNonReference(t)) {
                        // Only replicated, non-reference topics are grouped, keyed by the
                        // partition their path maps to.
                        topicsToRemove.add(partitioning.pathToPartitionId(t.getPath()), t);
                    }
                });
        List<CompletableFuture<Pair<Integer,Integer>>> results = new ArrayList<>();
        partitionOwners.forAllOwnedPartitions(
                g -> results.add(
                        doRemoveTopicsAsync(topicsToRemove.get(g.getPartition()), OperationType.APPLICATION)
                        .thenApply(n -> Pair.of(1, n))
                        .exceptionally(x -> Pair.of(0, 0))
                        .toCompletableFuture()));
        // allOf only waits for the per-partition stages, so the join calls inside reduce never
        // block. The combiner addPairs is used only if the stream were parallel.
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0]))
                .thenApply(x ->
                        results.stream()
                                .reduce(Pair.of(0, 0), (p, q) -> addPairs(p, q.join()), ReplicationTopicManagerImpl::addPairs));
    }

    /**
     * Element-wise sum of two count pairs, used both as the reduce accumulator step and as the
     * combiner.
     */
    private static Pair<Integer, Integer> addPairs(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
        return Pair.of(a.getFirst() + b.getFirst(), a.getSecond() + b.getSecond());
    }

    /**
     * The topic is looked up before the ownership check. When not the owner, the result fails with
     * ClusterRepartitionException even if the topic is missing. An owner completes with false for
     * a missing, non-replicated or reference topic; otherwise it removes the topic.
     */
    @Override
    public CompletionStage<Boolean> removeOwnedReplicatedTopic(String topicPath) {
        Topic topic = getTopicTree().findTopic(topicPath);
        return partitionOwners.forPartition(
                partitioning.pathToPartitionId(topicPath),
                (g, isOwner) -> {
                    if (isOwner) {
                        if (topic != null && isReplicatedNonReference(topic)) {
                            return removeTopicAsync(topic, OperationType.APPLICATION);
                        }
                        return CompletableFuture.completedFuture(Boolean.FALSE);
                    }
                    else {
                        return CompletableFutures.failedFuture(new ClusterRepartitionException(
                                "Not owner of partition for path " + topicPath));
                    }
                });
    }

    /**
     * Runs once server-wide file recovery ends. Each owned partition has its FILE_BLOCKED topics
     * promoted first. A partition whose generation had not yet recorded file recovery is then
     * marked in the recovery log and announced with a PARTITION_RECOVERED event carrying the
     * updated generation. Losing ownership of one partition is only traced and does not stop the
     * others.
     */
    @Override
    public void onFileRecoveryComplete() {
        super.onFileRecoveryComplete();
        // Set after the superclass call and before the partition walk, so partition recoveries
        // that start from here on promote topics themselves.
        fileRecoveryComplete = true;
        partitionOwners.forAllOwnedPartitions(
                g -> {
                    int partition = g.getPartition();
                    try {
                        if (g.isFileRecoveryComplete()) {
                            // file recovery already complete for this partition
                            // so promote file replicated topics but there's nothing else to do
                            promoteFileReplicatedTopics(partition);
                        }
                        else {
                            promoteFileReplicatedTopics(partition);
                            // record the fact we're done
                            getRecoveryLogger().markPartitionFileRecoveryComplete(partition);
                            // and broadcast to other cluster members
                            partitionOwners.executeInAfterActionOrder(
                                    partition,
                                    () -> replicationStreams.broadcastPartitionEvent(
                                            new PartitionEvent(
                                                    PartitionEvent.Type.PARTITION_RECOVERED,
                                                    g.withFileRecoveryComplete())));
                        }
                    }
                    catch (NotPartitionOwnerException e) {
                        // The partition was lost while doing recovery.
                        LOG.trace("Lost partition ownership", e);
                    }
                });
    }

    /**
     * Starts a promotion for each non-removed replicated topic of the partition, then blocks until
     * all have finished. The failed flag is set asynchronously, so only failures that complete
     * before later topics are visited stop new promotions; promotions already started still run.
     */
    private void promoteFileReplicatedTopics(final int partition) throws NotPartitionOwnerException {
        // need to wait for all results before returning so this is known when
        // broadcasting the partition finished event
        final List<CompletableFuture<?>> futures = new ArrayList<>();

        final AtomicBoolean failed = new AtomicBoolean(false);

        visitPartition(partition, topic -> {
            // fail fast
            if (!failed.get() && !topic.isRemoved()) {
                final CompletionStage<?> promotionStage = promoteIfFileReplicated(topic, topic.getTopicState());
                // The stage returned by exceptionally is discarded. It only records the failure,
                // while the list keeps the original stage so its exception still reaches the wait
                // below.
                promotionStage.exceptionally(e -> {
                    failed.set(true);
                    return null;
                });
                futures.add(promotionStage.toCompletableFuture());
            }
        });

        waitForAllAndThrowCause(futures);
    }

    /**
     * Combines the futures with allOf and hands the result to waitForLogging, which may throw
     * NotPartitionOwnerException. An empty list gives an already completed allOf.
     */
    private static void waitForAllAndThrowCause(final List<CompletableFuture<?>> futures)
            throws NotPartitionOwnerException {
        final CompletableFuture<?>[] futa = futures.toArray(new CompletableFuture<?>[0]);
        final CompletableFuture<Void> all = CompletableFuture.allOf(futa);
        waitForLogging(all);
    }

    /**
     * Only FILE_BLOCKED topics are promoted, and the state is switched to CLUSTER before the
     * promotion is logged. If logging fails with a ClusterRepartitionException, unwrapped from
     * CompletionException when needed, the state is reverted to FILE_BLOCKED; other failures leave
     * it CLUSTER. The returned stage still fails in both cases.
     */
    private CompletionStage<?> promoteIfFileReplicated(final UniversalTopic topic, final TopicState topicState) {
        if (topicState == TopicState.FILE_BLOCKED) {
            changeTopicState(topic, topicState, TopicState.CLUSTER);

            return logFileToClusterPromotion(OperationType.FILE_TO_CLUSTER, topic)
                    .whenComplete((r, e) -> {
                        if (e != null) {
                            final Throwable ex = e instanceof CompletionException ? e.getCause() : e;
                            if (ex instanceof ClusterRepartitionException) {
                                // Revert the state change
                                topic.assertAndSetState(TopicState.CLUSTER, TopicState.FILE_BLOCKED);
                            }
                        }
                    });
        }
        else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * A time-series topic logs all of its events, while any other topic logs its retained value.
     * The after-action, handed to the recovery logger, broadcasts through the multiplexer manager
     * to enable replication and send the topic's value.
     */
    private CompletionStage<?> logFileToClusterPromotion(OperationType operationType, UniversalTopic topic) {
        final Runnable afterAction = () -> getMultiplexerManager().broadcast(
                state -> state.enableReplicationAndSendValue(topic));
        if (topic instanceof TimeSeriesTopic) {
            return getRecoveryLogger().promoteTimeSeriesTopicToCluster(
                    operationType,
                    topic,
                    ((TimeSeriesSource) topic).allEvents().collect(Collectors.toList()),
                    afterAction);
        }
        else {
            return getRecoveryLogger().addTopicAsync(operationType, topic, topic.getRetainedBinaryValue(), afterAction);
        }
    }

    /**
     * Walks the partition's replicated topics. A FILE_BLOCKED topic is removed only once the
     * generation records file recovery complete, and kept otherwise. Every other topic is set to
     * STALE and removed if its topic view is not ready. Kept topics are returned so they can be
     * passed back as existingTopics to onPartitionRecoveryComplete; removals happen after the walk
     * ends.
     */
    @Override
    public List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration partitionGeneration) throws NotPartitionOwnerException {

        List<UniversalTopic> result = new ArrayList<>();
        List<UniversalTopic> topicsToRemove = new ArrayList<>();
        visitPartition(
                partitionGeneration.getPartition(),
                t -> {
                    // Remove file blocked topics once file recovery is complete for the partition,
                    // mark all other topics stale and remove those whose topic view isn't ready
                    TopicState state = t.getTopicState();
                    if (state == TopicState.FILE_BLOCKED) {
                        if (partitionGeneration.isFileRecoveryComplete()) {
                            topicsToRemove.add(t);
                            return;
                        }
                    }
                    else {
                        t.assertAndSetState(state, TopicState.STALE);
                        if (!t.isTopicViewReady()) {
                            topicsToRemove.add(t);
                            return;
                        }
                    }
                    result.add(t);
                });
        doRemoveTopics(topicsToRemove, OperationType.CLUSTER_RECOVERY);

        return result;
    }

    /**
     * Topics still STALE by this point are removed. Any other surviving topic is expected to be
     * FILE_BLOCKED or CLUSTER. When server-wide file recovery is done, FILE_BLOCKED topics are
     * promoted, and the call waits for those promotions before removing stale topics. The returned
     * generation carries the file-recovery mark only if this call wrote it.
     */
    @Override
    public PartitionGeneration onPartitionRecoveryComplete(PartitionGeneration partitionGeneration, List<UniversalTopic> existingTopics)
            throws NotPartitionOwnerException {
        int partition = partitionGeneration.getPartition();

        // The flag is read once, so the promotion step and the marking step below agree even if
        // onFileRecoveryComplete sets it concurrently.
        final boolean frc = fileRecoveryComplete;

        final List<CompletableFuture<?>> promotionFutures = new ArrayList<>();
        final List<Topic> topicsToRemove = new ArrayList<>();
        for (UniversalTopic topic: existingTopics) {
            if (!topic.isRemoved()) {
                final TopicState state = topic.getTopicState();
                if (state == TopicState.STALE) {
                    topicsToRemove.add(topic);
                    continue;
                }
                assert state == TopicState.FILE_BLOCKED || state == TopicState.CLUSTER: topic;
                if (frc) {
                    promotionFutures.add(promoteIfFileReplicated(topic, state).toCompletableFuture());
                }
            }
        }

        // need to wait for these to complete before returning so this is known when
        // broadcasting the partition finished event
        waitForAllAndThrowCause(promotionFutures);
        // The removal runs under the partition with AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS; the
        // ownership flag passed in is not consulted.
        partitionOwners.forPartition(
                partition,
                (g, isOwner) -> doRemoveTopics(topicsToRemove, OperationType.CLUSTER_RECOVERY),
                PartitionOwners.ForPartitionConcurrency.AWAIT_ASYNCHRONOUS_TOPIC_OPERATIONS);

        // The partition is marked only when it is not already marked. A marking that fails
        // because ownership was lost is reported as NotPartitionOwnerException rather than
        // returning a generation.
        if (frc && !partitionGeneration.isFileRecoveryComplete()) {
            waitForLogging(getRecoveryLogger().markPartitionFileRecoveryComplete(partition));
            return partitionGeneration.withFileRecoveryComplete();
        }

        return partitionGeneration;
    }

    /**
     * Scans the whole topic tree and passes on only the replicated topics whose path maps to the
     * given partition, so the cost grows with the entire tree. The rethrow wrapper lets the
     * visitor's NotPartitionOwnerException escape the non-throwing tree callback.
     */
    private void visitPartition(
            final int partition,
            LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<UniversalTopic, NotPartitionOwnerException> visitor)
            throws NotPartitionOwnerException {

        getTopicTree().forEachDescendantTopic(
                LambdaCheckedExceptionWorkarounds.rethrow(topic -> {
                    if (topic.isReplicated() && partitioning.pathToPartitionId(topic.getPath()) == partition) {
                        visitor.accept((UniversalTopic)topic);
                    }
                }));
    }

    /**
     * FANOUT operations are never treated as replicated, whatever the path.
     */
    private boolean isReplicated(OperationType operationType, String topicPath) {
        return operationType != OperationType.FANOUT && replicationPaths.isReplicated(topicPath);
    }

    /**
     * Runs the action only on the partition owner; a non-owner gets a failed stage naming the path
     * rather than a thrown exception.
     */
    private <R> CompletionStage<R> forPartition(String path, Supplier<CompletionStage<R>> action) {
        int partition = partitioning.pathToPartitionId(path);
        return partitionOwners.forPartition(
                partition,
                (g, isOwner) -> isOwner
                        ? action.get()
                        : CompletableFutures.failedFuture(new ClusterRepartitionException(
                                "Operation on topic " + path + " failed because cluster was repartitioning")));
    }

    /**
     * A non-replicated topic, or one still FILE_BLOCKED, is queried locally through the
     * superclass. Any other topic is queried from the partition log. A null result from the log is
     * turned into NoSuchTopicException, which surfaces wrapped by thenApply in a failed stage. The
     * ownership flag is not consulted here.
     */
    @Override
    protected CompletionStage<RangeQueryResult> rangeQuery(
            Topic topic,
            TimeSeriesQueryable queryable,
            RangeQueryParameters parameters) {
        if (!topic.isReplicated() || topic.getTopicState() == TopicState.FILE_BLOCKED) {
            return super.rangeQuery(topic, queryable, parameters);
        }
        else {
            CompletionStage<RangeQueryResult> query =
                    partitionOwners.forPartition(
                            partitioning.pathToPartitionId(topic.getPath()),
                            (g, isOwner) -> partitionLogOperations.rangeQuery(g.getPartition(), topic.getPath(), parameters));

            return query.thenApply(result -> {
                if (result == null) {
                    throw new NoSuchTopicException("Topic does not exist");
                }
                return result;
            });
        }
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String viewName) {
        // The first argument is an i18n message key resolved by the logger, with the view name as
        // its parameter.
        LOG.error("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES_CLUSTERED", viewName);
    }

    /**
     * Not thread safe class to partition topics by partition.
     */
    @NotThreadSafe
    private static class TopicsByPartition {
        private final ExpandableArray<List<Topic>> byPartition;

        TopicsByPartition(int partitionCount) {
            byPartition = new ExpandableArray<>(partitionCount);
        }

        /**
         * Returns an immutable empty list for a partition with no selected topics, and otherwise
         * the live list that add appends to.
         */
        Collection<? extends Topic> get(int partition) {
            List<Topic> result = byPartition.get(partition);
            return result != null ? result : Collections.emptyList();
        }

        /**
         * Creates the partition's list on first use, then appends the topic.
         */
        void add(int partiton, Topic topic) {
            byPartition.computeIfAbsent(partiton, ArrayList::new).add(topic);
        }
    }
}
