/*
 * Sends topic persistence operations to a per-partition cluster log as well as the file log.
 * Topics that are not replicated, or whose state and operation do not call for cluster logging,
 * fall back to the inherited file-only behaviour. Each cluster-logged async operation maps the
 * topic path to a partition id and asks the partition owner table for an update slot. Inside that
 * callback it builds records stamped with the supplied generation and update numbers and appends
 * them to the partition log through an entry processor. Any append outcome other than success
 * becomes a ClusterRepartitionException, and a CAS failure also schedules background recovery. The
 * returned stage combines the partition result with the file-logging stage, and per-partition
 * specification tables decide when a specification record must precede an add record.
 */
package com.dortaria.diffusion.replication.topic;

import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.spi.exception.PartitionMigratingException;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.AppendRecords;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * A {@link BasicRecoveryLogger} for topics.
 *
 */
public final class TopicRecoveryLogger extends BasicRecoveryLogger {
    /**
     * Shared logger for append failures and removal tracing in this class.
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicRecoveryLogger.class);

    /**
     * Create an {@link UpdateTopicRecord} of type {@link UpdateTopicRecord.UpdateType#VALUE}.
     */
    private static final UpdateTopicRecordConstructor UPDATE_VALUE_RECORD_CONSTRUCTOR =
        (operationType, generation, topic, data) -> new UpdateTopicRecord(
            operationType,
            topic.getTopicState(),
            generation,
            topic.getTopicId(),
            UpdateTopicRecord.UpdateType.VALUE,
            data);

    /**
     * Create an {@link UpdateTopicRecord} of type {@link UpdateTopicRecord.UpdateType#DELTA}.
     */
    private static final UpdateTopicRecordConstructor UPDATE_DELTA_RECORD_CONSTRUCTOR =
        (operationType, generation, topic, data) -> new UpdateTopicRecord(
            operationType,
            topic.getTopicState(),
            generation,
            topic.getTopicId(),
            UpdateTopicRecord.UpdateType.DELTA,
            data);

    /**
     * Per-partition specification tables. The code here treats a negative result from put as a
     * signal to emit a TopicSpecificationRecord, and uses the absolute value as the id carried in
     * records.
     */
    private final ClusterTopicSpecifications topicSpecifications;
    /**
     * Maps a topic path to the partition whose owner slot and log every cluster-logged operation
     * uses.
     */
    private final TopicPartitioning partitioning;
    /**
     * Runs handleUpdateCASFailure off the thread that completes the append stage, so recovery does
     * not hold up the failed operation's exceptional completion.
     */
    private final Executor claimExecutor;

    /**
     * Constructor.
     *
     * @param topicSpecifications the topic specification state for topic partitions
     * @param partitionOwners access to the partition owner table
     * @param partitionLogOperations operations to interact with the partition log
     * @param partitioning how to map topic paths to partition ids
     * @param fileLogger interface to the file persistence
     * @param partitionClaimerSupplier for obtaining partition claimers
     * @param threadPools the common thread pools
     */
    public TopicRecoveryLogger(
            ClusterTopicSpecifications topicSpecifications,
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations,
            TopicPartitioning partitioning,
            FileLogger fileLogger,
            PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier,
            CommonThreadPools threadPools) {
        // Delegates to the package-visible constructor, using the shared background pool for CAS
        // failure recovery.
        this(
            topicSpecifications,
            partitionOwners,
            partitionLogOperations,
            partitioning,
            fileLogger,
            partitionClaimerSupplier,
            threadPools.getBackgroundThreadPool());
    }

    /**
     * Constructor taking the executor for claim handling directly.
     *
     * @param topicSpecifications the topic specification state for topic partitions
     * @param partitionOwners access to the partition owner table
     * @param partitionLogOperations operations to interact with the partition log
     * @param partitioning how to map topic paths to partition ids
     * @param fileLogger interface to the file persistence
     * @param partitionClaimerSupplier for obtaining partition claimers
     * @param claimThreadPool the executor used to handle update CAS failures
     */
    TopicRecoveryLogger(
            ClusterTopicSpecifications topicSpecifications,
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations,
            TopicPartitioning partitioning,
            FileLogger fileLogger,
            PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier,
            Executor claimThreadPool) {
        // The base class keeps the owner table, log operations, file logger and claimer supplier,
        // which are reached later through getPartitionOwners and getPartitionLogOperations.
        super(
                partitionOwners,
                partitionLogOperations,
                fileLogger,
                partitionClaimerSupplier);

        this.topicSpecifications = topicSpecifications;
        this.partitioning = partitioning;
        this.claimExecutor = claimThreadPool;
    }

    /**
     * Decides whether an add or update goes to the partition log. The topic must be replicated,
     * and then either the operation is a file-to-cluster promotion or the topic is already in the
     * APPLICATION state. Example: a replicated topic in any other state, under any other operation
     * type, returns false and stays file-only.
     */
    private static boolean shouldLogToCluster(OperationType operationType, BasicTopic topic) {
        if (!topic.isReplicated()) {
            return false;
        }

        return operationType == OperationType.FILE_TO_CLUSTER
                || topic.getTopicState() == TopicState.APPLICATION;
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {
        // Only the async path writes to the partition log, so a topic that needs cluster logging
        // is rejected here instead of being logged to file only.
        if (shouldLogToCluster(operationType, topic)) {
            throw new UnsupportedOperationException("addTopic() does not support the partition log: " + topic);
        }

        super.addTopic(operationType, topic);
    }

    /**
     * Builds the entry processor for one topic add. Time series topics go through the multi-value
     * path with zero or one value. Other topics produce one add record, preceded by a
     * specification record when the table returns a negative id.
     */
    private EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> addTopicProcessor(
            OperationType operationType,
            int partitionId,
            int generation,
            int update,
            BasicTopic topic,
            IBytes value) {
        if (topic.getTopicType() == TopicType.TIME_SERIES) {
            return addTopicAndValuesProcessor(operationType, partitionId, generation, update, topic,
                    listOfOptional(value));
        }
        TopicState topicState = topic.getTopicState();
        InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        // Called once per add, from inside the owner callback; the sign of the result decides
        // which records follow.
        int specificationId = topicSpecifications.get(partitionId).put(specification);
        AddTopicRecord addTopic = createAddTopicRecord(operationType, topicState, generation, Math.abs(specificationId),
                topic, value);
        // Example: put returns 4, giving a single AppendRecord whose add record uses id 4; put
        // returns -4, giving AppendRecords holding the specification record with id 4 and then the
        // add record with id 4.
        if (specificationId >= 0) {
            return new AppendRecord(generation, update, addTopic);
        }
        else {
            // The specification record goes first in the list, so it sits ahead of the add record
            // that refers to its id.
            return new AppendRecords(
                    generation,
                    update,
                    Arrays.asList(
                            new PersistenceRecord[] {
                                new TopicSpecificationRecord(
                                    operationType, topicState, generation, Math.abs(specificationId), specification),
                                addTopic}));
        }
    }

    /**
     * Picks the record type by payload: a null value yields a plain AddTopicRecord, and a non-null
     * one yields an AddAndSetTopicRecord carrying the value. The generation argument fills two
     * positions in both records.
     */
    private static AddTopicRecord createAddTopicRecord(OperationType operationType, TopicState topicState,
            int generation, int specificationId, BasicTopic topic,
            IBytes value) {
        if (value == null) {
            return new AddTopicRecord(operationType, topicState, generation, topic.getTopicId(),
                    generation, specificationId, topic.getPath());
        }
        else {
            return new AddAndSetTopicRecord(operationType, topicState, generation, topic.getTopicId(),
                    generation, specificationId, topic.getPath(), value);
        }
    }

    /**
     * Builds the append for a topic add followed by zero or more values. Each value is written, in
     * list order after the add record, as a VALUE update record.
     */
    private EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> addTopicAndValuesProcessor(
            OperationType operationType,
            int partitionId,
            int generation,
            int update,
            BasicTopic topic,
            List<IBytes> values) {
        TopicState topicState = topic.getTopicState();
        InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        int specificationId = topicSpecifications.get(partitionId).put(specification);
        AddTopicRecord addTopic = new AddTopicRecord(
                operationType,
                topicState,
                generation,
                topic.getTopicId(),
                generation,
                Math.abs(specificationId),
                topic.getPath());
        // Only the case with no values and an existing specification fits in a single
        // AppendRecord; every other case needs the list form.
        if (values.isEmpty() && specificationId >= 0) {
            return new AppendRecord(generation, update, addTopic);
        }
        // The capacity covers the worst case of one specification record, one add record and one
        // record per value; for example, three values give room for five records.
        List<PersistenceRecord> records = new ArrayList<>(values.size() + 2);
        // The specification record comes first so that it precedes the add record carrying its id.
        if (specificationId < 0) {
            records.add(new TopicSpecificationRecord(
                    operationType,
                    topicState,
                    generation,
                    Math.abs(specificationId),
                    specification));
        }
        records.add(addTopic);
        for (IBytes value : values) {
            records.add(new UpdateTopicRecord(
                    operationType,
                    topicState,
                    generation,
                    topic.getTopicId(),
                    UpdateTopicRecord.UpdateType.VALUE,
                    value));
        }
        return new AppendRecords(
            generation,
            update,
            records);
    }

    /**
     * Topics that do not qualify for cluster logging take the inherited file-only path. For the
     * rest, the partition append and the file write run together, and the returned stage waits for
     * both.
     */
    @Override
    public CompletionStage<Void> addTopicAsync(
        OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction) {
        if (!shouldLogToCluster(operationType, topic)) {
            return super.addTopicAsync(operationType, topic, value, afterAction);
        }
        // Because the partition comes from the path, every operation on the same path uses the
        // same owner slot and partition log.
        final int partitionId = partitioning.pathToPartitionId(topic.getPath());
        // Both arguments are evaluated here, so the owner update is requested before the file
        // write starts, and the file write starts whatever the partition append's outcome.
        return combineFileResult(
            getPartitionOwners().updateAsync(
                partitionId,
                (generation, update) ->
                    logAddTopicAsync(operationType, partitionId, topic, generation, update, value),
                afterAction),
            logAddToFile(operationType, topic, value));
    }

    /**
     * Writes a valueless add record to the cluster when the topic qualifies and its previous state
     * requires a mapping record; otherwise it defers to the inherited behaviour. On the file side,
     * logMappingRecordToFile records the state change.
     */
    @Override
    public CompletionStage<Void> addMappingRecord(OperationType operationType, TopicState oldState,
            BasicTopic topic, Runnable afterAction) {
        if (shouldLogToCluster(operationType, topic) && oldState.requiresClusterMappingRecord()) {
            final int partitionId = partitioning.pathToPartitionId(topic.getPath());
            return combineFileResult(
                getPartitionOwners().updateAsync(
                    partitionId,
                    (generation, update) ->
                        logAddTopicAsync(operationType, partitionId, topic, generation, update, null),
                    afterAction),
                logMappingRecordToFile(operationType, oldState, topic));
        }
        return super.addMappingRecord(operationType, oldState, topic, afterAction);
    }

    /**
     * Same as the overload above but with no after action, so it uses the two-argument owner
     * update.
     */
    @Override
    public CompletionStage<Void> addMappingRecord(OperationType operationType, TopicState oldState,
            BasicTopic topic) {
        if (shouldLogToCluster(operationType, topic) && oldState.requiresClusterMappingRecord()) {
            final int partitionId = partitioning.pathToPartitionId(topic.getPath());
            return combineFileResult(
                getPartitionOwners().updateAsync(
                    partitionId,
                    (generation, update) ->
                        logAddTopicAsync(operationType, partitionId, topic, generation, update, null)),
                logMappingRecordToFile(operationType, oldState, topic));
        }
        return super.addMappingRecord(operationType, oldState, topic);
    }

    /**
     * Promotes a batch of file-recovered topics with a single append. The batch must share one
     * partition, which is taken from the first topic.
     */
    @Override
    public CompletionStage<Void> promoteFileRecoveredTopicsToCluster(
            OperationType operationType, List<? extends BasicTopic> topics, Runnable afterAction) {
        // This is only an assertion; with assertions disabled, any operation type is accepted.
        assert operationType == OperationType.FILE_TO_CLUSTER : operationType;

        // An empty batch has nothing to append or file-log, and its after action is never run.
        if (topics.isEmpty()) {
            return ConcurrencyUtilities.nullCompletedFuture();
        }
        final BasicTopic first = topics.get(0);
        // Every topic is expected to map to this partition; addTopicRecords asserts this for each
        // topic.
        final int partitionId = partitioning.pathToPartitionId(first.getPath());
        return combineFileResult(
            getPartitionOwners().updateAsync(
                partitionId,
                (generation, update) -> {
                    // The records are built inside the callback, so each one carries the
                    // generation the owner table supplies at append time.
                    final List<PersistenceRecord> records =
                        addTopicRecords(operationType, partitionId, generation, topics);
                    // The operand is a summary string rather than the topic list, so failure logs
                    // show only the count.
                    return logAndTranslateHazelcastExceptions(
                            getPartitionLogOperations().appendAsync(partitionId,
                                    new AppendRecords(generation,
                                      update,
                                      records)),
                            "Promotion of " + topics.size() + " topics",
                            partitionId);
                },
                afterAction),
            logMappingRecordsToFile(operationType, topics));
    }

    /**
     * Produces the records for each promoted topic in input order: an optional specification
     * record, then the add record, then, for time series topics, one VALUE update per stored
     * event. Example: a time series topic with a new specification and two events contributes four
     * records.
     */
    private List<PersistenceRecord> addTopicRecords(
        OperationType operationType,
        int partitionId,
        int generation,
        List<? extends BasicTopic> topics) {
        final List<PersistenceRecord> records = new ArrayList<>(topics.size());
        for (BasicTopic topic : topics) {
            // for safety, also check that the server only promotes topics in this partition
            assert partitioning.pathToPartitionId(topic.getPath()) == partitionId;
            final TopicState topicState = topic.getTopicState();
            final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
            final int specificationId = topicSpecifications.get(partitionId).put(specification);

            if (topic instanceof TimeSeriesTopic) {
                // Time series "data" topics are logged as add topic then add values
                final List<IBytes> values = ((TimeSeriesSource) topic)
                    .allEvents()
                    .collect(Collectors.toList());
                if (specificationId < 0) {
                    records.add(
                        new TopicSpecificationRecord(
                            operationType, topicState, generation, Math.abs(specificationId), specification));
                }
                records.add(
                    new AddTopicRecord(
                        operationType, topicState, generation, topic.getTopicId(), generation,
                        Math.abs(specificationId), topic.getPath()));
                for (IBytes value : values) {
                    records.add(
                        new UpdateTopicRecord(
                            operationType,
                            topicState,
                            generation,
                            topic.getTopicId(),
                            UpdateTopicRecord.UpdateType.VALUE,
                            value));
                }
            }
            else {
                if (specificationId < 0) {
                    records.add(
                        new TopicSpecificationRecord(
                            operationType, topicState, generation, Math.abs(specificationId), specification));
                }
                // Non-time-series topics are cast to UniversalTopic to read their retained value.
                // A null value yields a plain add record, and a present value an add-and-set
                // record.
                records.add(
                    createAddTopicRecord(
                        operationType, topicState, generation,
                        Math.abs(specificationId), topic, ((UniversalTopic) topic).getRetainedBinaryValue()));
            }
        }
        return records;
    }

    /**
     * Converts an optional single value into the list form that addTopicAndValuesProcessor takes:
     * null gives an empty list, and anything else a one-element list.
     */
    private static List<IBytes> listOfOptional(IBytes bytes) {
        return bytes == null ? Collections.emptyList() : Collections.singletonList(bytes);
    }

    /**
     * Called from the owner callback with its generation and update numbers. It builds the add
     * processor, appends it, and maps the outcome through logAndTranslateHazelcastExceptions,
     * using the topic as the log operand.
     */
    private CompletionStage<Void> logAddTopicAsync(final OperationType operationType, final int partitionId,
        final BasicTopic topic, final int generation, final int update, final IBytes value) {
        EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> operation =
            addTopicProcessor(operationType, partitionId, generation, update, topic, value);
        return logAndTranslateHazelcastExceptions(
                getPartitionLogOperations().appendAsync(partitionId, operation),
                topic,
                partitionId
        );
    }

    /**
     * @param original a stage that completes with an {@link PartitionLog.AppendResult} if it does not complete
     * exceptionally
     * @param operand the parameter of the operation for logging purposes
     * @param partitionId the partition id for logging purposes
     * @return a stage that completes normally if the result of the append operation was
     * {@link PartitionLog.AppendResult#SUCCESS}; otherwise it completes exceptionally with an
     * {@link ClusterRepartitionException}
     */
    private CompletionStage<Void> logAndTranslateHazelcastExceptions(
            CompletionStage<PartitionLog.AppendResult> original,
            Object operand,
            int partitionId) {
        // If the server is shutting down, expect HazelcastInstanceNotActiveException
        return original
            .handle((r, e) -> {
                // Checked first because a successful result comes with a null exception. Every
                // later path ends by throwing, which completes the returned stage exceptionally.
                if (r == PartitionLog.AppendResult.SUCCESS) {
                    return null;
                }
                // The log level follows the exception's cause: debug during shutdown, info for
                // partition migration and warn otherwise. The exception is then wrapped in a
                // ClusterRepartitionException.
                if (e != null) {
                    final String errorMessage;
                    if (ExceptionUtils.causeIs(e, HazelcastInstanceNotActiveException.class)) {
                        errorMessage = "Failed to log {} because the local server is shutting down";
                        LOG.debug(errorMessage, operand);
                    }
                    else if (ExceptionUtils.causeIs(e, PartitionMigratingException.class)) {
                        // expected to happen routinely
                        errorMessage = "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG";
                        LOG.info(errorMessage, operand, partitionId);
                    }
                    else {
                        errorMessage = "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG";
                        LOG.warn(errorMessage, operand, partitionId, e);
                    }
                    throw new ClusterRepartitionException(
                        "Hazelcast exception when logging to partition " + partitionId + " for " + operand, e);
                }
                // Only a non-success result with no exception reaches this point.
                // UPDATE_CAS_FAILURE alone triggers background recovery, but every such result, a
                // CAS failure included, still fails the caller.
                if (r == PartitionLog.AppendResult.UPDATE_CAS_FAILURE) {
                    // recover in the background, but fail this operation immediately
                    claimExecutor.execute(() -> handleUpdateCASFailure(partitionId));
                }

                throw new ClusterRepartitionException(String.valueOf(r) + " when logging to partition "
                    + partitionId + " for " + operand);
            });
    }

    /**
     * Checks the whole collection before delegating, so one topic needing cluster removal rejects
     * the call before anything is removed.
     */
    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
        // None of the topics may require a removal to be logged to the cluster
        for (BasicTopic topic : topics) {
            if (shouldLogRemovalToCluster(topic)) {
                throw new IllegalStateException("Cannot remove topic in unexpected state: " + topic);
            }
        }

        super.removeNonReplicatedTopics(operationType, topics);
    }

    /**
     * Copies into removalsToLog, in iteration order, each topic whose removal must go to the
     * cluster. It returns the partition of the first such topic, or null when none qualifies, and
     * the boxed Integer lets the caller tell that case apart from a partition id.
     */
    private Integer selectRemovalsToLogToCluster(
        Collection<? extends BasicTopic> topics,
        Collection<BasicTopic> removalsToLog) {
        Integer partition = null;
        for (BasicTopic topic : topics) {
            if (shouldLogRemovalToCluster(topic)) {
                removalsToLog.add(topic);
                final String path = topic.getPath();
                // Only the first qualifying topic's partition is always computed; later topics are
                // compared against it only when assertions are enabled.
                if (partition == null) {
                    partition = partitioning.pathToPartitionId(path);
                }
                else {
                    // for safety, check that all the replicated topics are in the same partition
                    assert partitioning.pathToPartitionId(path) == partition :
                        "Batch topic removal logging must remove from a single partition";
                }
            }
        }
        return partition;
    }

    /**
     * Reports the same condition that routes a removal to the partition log, where append failures
     * surface as exceptional completion.
     */
    @Override
    public boolean removalCanFail(BasicTopic topic) {
        return shouldLogRemovalToCluster(topic);
    }

    /**
     * Unlike shouldLogToCluster, this ignores the operation type and also accepts the CLUSTER
     * state. Example: a replicated CLUSTER topic has its removal logged to the cluster, while its
     * adds and updates go there only during file-to-cluster operations.
     */
    private static boolean shouldLogRemovalToCluster(BasicTopic topic) {
        // only replicated topics in the application or cluster state log removals to the cluster
        if (topic.isReplicated()) {
            final TopicState topicState = topic.getTopicState();
            return topicState == TopicState.APPLICATION || topicState == TopicState.CLUSTER;
        }
        return false;
    }

    /**
     * Appends the records that describe one removal. An APPLICATION topic yields just a
     * RemoveTopicRecord. A CLUSTER topic first yields an add record, with a specification record
     * ahead of it when put returns a negative id; for example, put returning -3 gives
     * specification 3, an add with id 3, then the remove.
     */
    private static void addRemovalRecords(
            List<PersistenceRecord> records,
            OperationType operationType,
            PersistenceTopicSpecifications specifications,
            BasicTopic topic,
            int generation) {
        final int topicId = topic.getTopicId();
        final TopicState topicState = topic.getTopicState();
        if (topicState == TopicState.CLUSTER) {
            // topics in the cluster state are logged as added before being removed

            final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
            final int specificationId = specifications.put(specification);
            if (specificationId < 0) {
                records.add(
                    new TopicSpecificationRecord(
                            operationType, topicState, generation, -specificationId, specification));
            }

            records.add(
                new AddTopicRecord(operationType, topicState, generation, topicId, generation,
                    Math.abs(specificationId), topic.getPath()));
        }
        records.add(
                new RemoveTopicRecord(
                        operationType,
                        topicState,
                        generation,
                        topicId));
    }

    /**
     * As with addTopic, the synchronous form refuses topics that would need a partition log append
     * and otherwise writes through the inherited path.
     */
    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes value)
            throws NotPartitionOwnerException {
        if (shouldLogToCluster(operationType, topic)) {
            throw new UnsupportedOperationException(
                "updateValue() does not support the partition log: " + topic);
        }

        super.updateValue(operationType, topic, value);
    }

    /**
     * Same guard as updateValue, applied to delta updates.
     */
    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data)
            throws NotPartitionOwnerException {
        if (shouldLogToCluster(operationType, topic)) {
            throw new UnsupportedOperationException(
                "updateDelta() does not support the partition log: " + topic);
        }

        super.updateDelta(operationType, topic, data);
    }

    /**
     * The file write starts when the arguments are evaluated, before logUpdateTopicAsync decides
     * whether a cluster append is needed.
     */
    @Override
    public CompletionStage<Void> updateValueAsync(
        OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction) {
        return logUpdateTopicAsync(UPDATE_VALUE_RECORD_CONSTRUCTOR, operationType, topic, value,
            logValueToFile(operationType, topic, value), afterAction);
    }

    @Override
    public CompletionStage<Void> updateDeltaAsync(
        OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction) {
        return logUpdateTopicAsync(UPDATE_DELTA_RECORD_CONSTRUCTOR, operationType, topic, data,
            logDeltaToFile(operationType, topic, data), afterAction);
    }

    /**
     * Shared by value and delta updates: the record constructor fixes the update type, and the
     * caller has already started the file stage.
     */
    private CompletionStage<Void> logUpdateTopicAsync(
        UpdateTopicRecordConstructor recordConstructor,
        OperationType operationType,
        BasicTopic topic,
        IBytes data,
        CompletionStage<Void> fileLoggingResult,
        Runnable afterAction) {

        // When no cluster append is needed, the after action runs at once on the calling thread,
        // possibly before the file stage completes.
        if (!shouldLogToCluster(operationType, topic)) {
            afterAction.run();
            return fileLoggingResult;
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());
        return combineFileResult(
            getPartitionOwners().updateAsync(
                partitionId,
                (generation, update) -> {
                    // Each update is one record, so the single-record AppendRecord is enough.
                    final EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> operation =
                        new AppendRecord(
                            generation,
                            update,
                            recordConstructor.create(operationType, generation, topic, data));
                    return logAndTranslateHazelcastExceptions(
                                getPartitionLogOperations().appendAsync(partitionId, operation),
                                topic,
                                partitionId);
                },
                afterAction),
            fileLoggingResult);
    }

    /**
     * Only topics that need cluster removal are appended to the partition log, but every topic in
     * the collection is passed to the file logger.
     */
    @Override
    public CompletionStage<Void> removeTopicsAsync(OperationType operationType,
        Collection<? extends BasicTopic> topics, Runnable afterAction) {
        final List<BasicTopic> removalsToLogToCluster = new ArrayList<>(topics.size());
        final Integer optionalPartitionId = selectRemovalsToLogToCluster(topics, removalsToLogToCluster);
        // Null means no topic qualified, so the whole call goes through the inherited path.
        if (optionalPartitionId == null) {
            // it is *not* an error to attempt an "empty" log of a removal (there may not be any topics to log)
            LOG.trace("Topics removed but not logging any removals to the cluster");
            return super.removeTopicsAsync(operationType, topics, afterAction);
        }

        LOG.trace("Logging removal of {} to cluster", removalsToLogToCluster);
        final int partitionId = optionalPartitionId;

        return combineFileResult(
            getPartitionOwners().updateAsync(
                partitionId,
                (generation, update) -> {
                    final PersistenceTopicSpecifications specifications =
                        topicSpecifications.get(partitionId);
                    // The initial capacity assumes two records per topic. A CLUSTER topic with a
                    // new specification adds three, and the list grows as needed.
                    final List<PersistenceRecord> records = new ArrayList<>(removalsToLogToCluster.size() * 2);
                    for (BasicTopic topic : removalsToLogToCluster) {
                        addRemovalRecords(records, operationType, specifications, topic, generation);
                    }

                    return logAndTranslateHazelcastExceptions(
                        getPartitionLogOperations().appendAsync(partitionId,
                                new AppendRecords(generation, update, records)),
                        "Removal of " + removalsToLogToCluster.size() + " topics",
                        partitionId);
                },
                afterAction),
            logRemovesToFile(operationType, topics));
    }

    /**
     * Single-topic form of removeTopicsAsync. Topics not needing cluster removal take the
     * inherited path; the others append their removal records and write the removal to file.
     */
    @Override
    public CompletionStage<Void> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
        if (!shouldLogRemovalToCluster(topic)) {
            return super.removeTopicAsync(operationType, topic, afterAction);
        }
        final int partitionId = partitioning.pathToPartitionId(topic.getPath());
        return combineFileResult(
            getPartitionOwners().updateAsync(
                    partitionId,
                    (generation, update) -> {
                        final List<PersistenceRecord> records = new ArrayList<>();
                        addRemovalRecords(
                                records,
                                operationType,
                                topicSpecifications.get(partitionId),
                                topic,
                                generation);
                        return logAndTranslateHazelcastExceptions(
                                getPartitionLogOperations().appendAsync(partitionId,
                                        new AppendRecords(generation, update, records)),
                                topic,
                                partitionId);
                        },
                    afterAction),
                logRemoveToFile(operationType, topic));
    }

    /**
     * When cluster logging applies, the after action goes to the owner table for this partition,
     * which orders it with that partition's after actions. Otherwise it runs immediately on the
     * calling thread.
     */
    @Override
    public void executeInAfterActionOrderAsync(OperationType operationType,
        BasicTopic topic, Runnable afterAction) {
        if (!shouldLogToCluster(operationType, topic)) {
            afterAction.run();
            return;
        }

        final int partitionId = partitioning.pathToPartitionId(topic.getPath());
        getPartitionOwners().executeInAfterActionOrder(partitionId, afterAction);
    }

    /**
     * Appends a completion marker for the partition, with no file write and no after action;
     * failures are translated like any other append.
     */
    @Override
    public CompletionStage<Void> markPartitionFileRecoveryComplete(int partition) {
        return getPartitionOwners()
                .updateAsync(
                        partition,
                        (generation, update) -> {
                            return logAndTranslateHazelcastExceptions(
                                    getPartitionLogOperations().appendAsync(partition,
                                                                            new MarkPartitionFileRecoveryComplete(
                                                                                    generation,
                                                                                    update)),
                                    "File Recovery Complete",
                                    partition);
                        });
    }

    /**
     * thenCombine waits for both stages, so if either completes exceptionally the combined stage
     * does too; the results themselves are discarded.
     */
    private static CompletionStage<Void> combineFileResult(
        CompletionStage<?> partitionResult, CompletionStage<?> fileResult) {
        // completes when both stages have completed
        return partitionResult.thenCombine(fileResult, (t, u) -> null);
    }

    /**
     * Convert a data update operation request into an {@link UpdateTopicRecord}.
     */
    @FunctionalInterface
    private interface UpdateTopicRecordConstructor {
        /**
         * @param operationType the requested operation
         * @param generation the log generation
         * @param topic the topic affected
         * @param data the optional payload
         * @return an update record
         */
        UpdateTopicRecord create(OperationType operationType, int generation, BasicTopic topic, IBytes data);
    }
}
