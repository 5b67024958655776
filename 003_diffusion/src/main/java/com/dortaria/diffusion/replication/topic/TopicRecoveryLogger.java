/*
 * Records topic additions, updates and removals in a per-partition cluster log and passes them on
 * to the file logging of BasicRecoveryLogger. Each public operation first tests whether the topic
 * belongs in the cluster log, maps its path to a partition, and asks PartitionOwners to run an
 * append with a generation and update number, which become the records' stamps. Synchronous
 * methods turn any failed append into NotPartitionOwnerException before calling the superclass.
 * Asynchronous methods combine the cluster stage with the file-logging stage. The per-partition
 * specification tables decide whether a specification record must go in front of an add record.
 */
package com.dortaria.diffusion.replication.topic;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.spi.exception.PartitionMigratingException;
import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.AppendRecords;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Logs topic changes to disk and cluster.
 *
 */
public final class TopicRecoveryLogger extends BasicRecoveryLogger {
  private static final Logger LOG = I18nLogger.getLogger(TopicRecoveryLogger.class);

  /**
   * Both constructors stamp the record with the topic's current state and id, and use the supplied
   * generation as the record's generation; only the update type differs.
   */
  private static final UpdateTopicRecordConstructor UPDATE_VALUE_RECORD_CONSTRUCTOR =
      (o, g, t, d) -> new UpdateTopicRecord(o, t.getTopicState(), g, t.getTopicId(), UpdateTopicRecord.UpdateType.VALUE, d);
  private static final UpdateTopicRecordConstructor UPDATE_DELTA_RECORD_CONSTRUCTOR =
      (o, g, t, d) -> new UpdateTopicRecord(o, t.getTopicState(), g, t.getTopicId(), UpdateTopicRecord.UpdateType.DELTA, d);

  /**
   * Looked up by partition id, so a specification is registered in the table of the partition its
   * topic lives in.
   */
  private final ClusterTopicSpecifications topicSpecifications;
  private final TopicPartitioning partitioning;

  public TopicRecoveryLogger(
      ClusterTopicSpecifications topicSpecifications,
      PartitionOwners partitionOwners,
      PartitionLogOperations partitionLogOperations,
      TopicPartitioning partitioning,
      FileLogger fileLogger) {

    super(partitionOwners, partitionLogOperations, fileLogger);

    this.topicSpecifications = topicSpecifications;
    this.partitioning = partitioning;
  }

  /**
   * Only replicated topics qualify. For them, FILE_TO_CLUSTER operations always log, while any
   * other operation logs only when the topic is in APPLICATION state. Every cluster-logging path
   * below uses this test except removals, which use shouldLogRemovalToCluster.
   */
  private static boolean shouldLogToCluster(OperationType operationType, BasicTopic topic) {
    return topic.isReplicated()
        && (operationType == OperationType.FILE_TO_CLUSTER || topic.getTopicState() == TopicState.APPLICATION);
  }

  @Override
  public void addTopic(OperationType operationType, BasicTopic topic)
      throws NotPartitionOwnerException {

    // The cluster append happens before super.addTopic, so a failed append throws before the
    // superclass is reached.
    if (shouldLogToCluster(operationType, topic)) {
      final String path = topic.getPath();
      final int partitionId = partitioning.pathToPartitionId(path);

      final PartitionLog.AppendResult result = getPartitionOwners().update(
          partitionId,
          (g, u) -> logAddTopic(operationType, partitionId, g, u, topic));

      // logAddTopic reports every Hazelcast failure as NOT_OWNER, so callers see all failures as a
      // lost partition.
      if (result != PartitionLog.AppendResult.SUCCESS) {
        throw new NotPartitionOwnerException("Not owner of partition for path " + path);
      }
    }

    super.addTopic(operationType, topic);
  }

  private PartitionLog.AppendResult logAddTopic(
      OperationType operationType, int partitionId, int generation, int update, BasicTopic topic) {

    EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor =
        addTopicProcessor(operationType, partitionId, generation, update, topic, Collections.emptyList());

    // Failures are graded by log level: shutdown at debug, migration at info, any other
    // HazelcastException at warn with the stack trace. The migration catch must stay before the
    // general HazelcastException catch to keep the info level.
    try {
      return getPartitionLogOperations().append(partitionId, processor);
    }
    catch (final HazelcastInstanceNotActiveException e) {
      LOG.debug("Failed to log addition of {} because the local server is shutting down", topic);
      return PartitionLog.AppendResult.NOT_OWNER;
    }
    catch (final PartitionMigratingException e) {
      LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Addition", topic, partitionId);
      return PartitionLog.AppendResult.NOT_OWNER;
    }
    catch (final HazelcastException e) {
      LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Addition", topic, partitionId, e);
      return PartitionLog.AppendResult.NOT_OWNER;
    }
  }

  /**
   * Builds the entry processor that appends one add operation. A single AppendRecord is used when
   * there are no values and the specification is already known. Otherwise AppendRecords holds, in
   * order, an optional specification record, the add record and one VALUE update per value.
   */
  private EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> addTopicProcessor(
      OperationType operationType, int partitionId, int generation, int update, BasicTopic topic, List<IBytes> values) {
    final int topicId = topic.getTopicId();
    final TopicState topicState = topic.getTopicState();
    final InternalTopicSpecification<?> specification = topic.getTopicSpecification();

    // The sign of the returned id matters: a negative id means the specification has to be written
    // to the log, and its absolute value is the real id. For example, -7 gives a
    // TopicSpecificationRecord with id 7 and an add record that refers to 7.
    final int specificationId = topicSpecifications.get(partitionId).put(specification);

    // The generation is passed in two argument positions of the add record.
    final AddTopicRecord addTopic = new AddTopicRecord(
        operationType,
        topicState,
        generation,
        topicId,
        generation,
        Math.abs(specificationId),
        topic.getPath());

    if (values.isEmpty() && specificationId >= 0) {
      return new AppendRecord(generation, update, addTopic);
    }

    // The capacity allows for the specification record, the add record and the values. For
    // example, a new specification with one value gives three records.
    final List<PersistenceRecord> records = new ArrayList<>(values.size() + 2);

    if (specificationId < 0) {
      records.add(new TopicSpecificationRecord(operationType, topicState, generation, Math.abs(specificationId), specification));
    }

    records.add(addTopic);

    for (IBytes value: values) {
      records.add(new UpdateTopicRecord(operationType, topicState, generation, topicId, UpdateTopicRecord.UpdateType.VALUE, value));
    }

    return new AppendRecords(generation, update, records);
  }

  @Override
  public CompletionStage<?> addTopicAsync(
      OperationType operationType,
      BasicTopic topic,
      IBytes value,
      Runnable afterAction) {

    // When cluster logging is skipped, the whole call, including afterAction, is handed to the
    // superclass.
    if (!shouldLogToCluster(operationType, topic)) {
      return super.addTopicAsync(operationType, topic, value, afterAction);
    }

    final int partitionId = partitioning.pathToPartitionId(topic.getPath());

    // File logging is started when the arguments are evaluated, alongside the cluster append
    // rather than after it. The combined stage completes only when both stages complete.
    return combineFileResult(
        getPartitionOwners().updateAsync(
            partitionId,
            (generation, update) -> logAddTopicAsync(
                operationType,
                partitionId,
                topic,
                generation,
                update,
                listOfOptional(value)),
            afterAction),
        logAddToFile(operationType, topic, value));
  }

  @Override
  public CompletionStage<?> addMappingRecord(OperationType operationType, TopicState oldState, BasicTopic topic, Runnable afterAction) {
    // A mapping record is logged to the cluster only if the topic qualifies and its previous state
    // requires it. The cluster side re-appends an add record for the topic with no values.
    if (shouldLogToCluster(operationType, topic) && oldState.requiresClusterMappingRecord()) {
      final int partitionId = partitioning.pathToPartitionId(topic.getPath());

      return combineFileResult(
          getPartitionOwners().updateAsync(
              partitionId,
              (generation, update) -> logAddTopicAsync(
                  operationType,
                  partitionId,
                  topic,
                  generation,
                  update,
                  Collections.emptyList()),
              afterAction),
          logMappingRecordToFile(operationType, oldState, topic));
    }

    return super.addMappingRecord(operationType, oldState, topic, afterAction);
  }

  @Override
  public CompletionStage<?> promoteTimeSeriesTopicToCluster(OperationType operationType, BasicTopic topic, List<IBytes> values, Runnable afterAction) {
    // The assertion is checked only when assertions are enabled; in production the method trusts
    // that the caller only promotes replicated topics during FILE_TO_CLUSTER.
    assert topic.isReplicated() && operationType == OperationType.FILE_TO_CLUSTER :
        topic + ", " + operationType;

    final int partitionId = partitioning.pathToPartitionId(topic.getPath());

    // All supplied values go to the cluster log as VALUE updates after the add record, but the
    // file side logs only the addition.
    return combineFileResult(
        getPartitionOwners().updateAsync(
        partitionId,
        (generation, update) -> logAddTopicAsync(
            operationType,
            partitionId,
            topic,
            generation,
            update,
            values),
        afterAction),
        logAddToFile(operationType, topic));
  }

  private static List<IBytes> listOfOptional(IBytes bytes) {
    // A null value means an add with no initial value, so no update record is appended.
    return bytes == null ? Collections.emptyList(): Collections.singletonList(bytes);
  }

  private CompletionStage<PartitionLog.AppendResult> logAddTopicAsync(
      OperationType operationType,
      int partitionId, BasicTopic topic, int generation, int update, List<IBytes> values) {
    final EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> operation =
        addTopicProcessor(operationType, partitionId, generation, update, topic, values);

    return logAndTranslateHazelcastExceptions(
        getPartitionLogOperations().appendAsync(partitionId, operation),
        topic,
        partitionId);
  }

  /**
   * Only SUCCESS passes through; any other result, or any exception, completes the returned stage
   * exceptionally with ClusterRepartitionException. Runnable::run as the executor runs both the
   * handler and the identity step on whichever thread completes the original stage.
   */
  private static CompletionStage<PartitionLog.AppendResult> logAndTranslateHazelcastExceptions(CompletionStage<PartitionLog.AppendResult> original, Object operand, int partitionId) {
    return original.handleAsync(
        (r, e) -> {
          if (r == PartitionLog.AppendResult.SUCCESS) {
            return r;
          }

          // An exception is logged at a level that depends on its type, then wrapped so that the
          // cause is kept.
          if (e != null) {
            if (e instanceof HazelcastInstanceNotActiveException) {
              LOG.debug("Failed to log {} because the local server is shutting down", operand);
            } else if (e instanceof PartitionMigratingException) {
              LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", operand, partitionId);
            }
            else {
              LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", operand, partitionId, e);
            }

            throw new ClusterRepartitionException("Hazelcast exception when logging to partition " +
                partitionId + " for " + operand, e);
          }

          // This is reached when the append finished normally but did not succeed, such as
          // NOT_OWNER. The result value is put into the message.
          throw new ClusterRepartitionException(r + " when logging to partition " +
              partitionId + " for " + operand);
        }, Runnable::run).thenApplyAsync(Function.identity(), Runnable::run);
  }

  @Override
  public void removeTopics(OperationType operationType, Collection<? extends BasicTopic> topics)
      throws NotPartitionOwnerException {

    // Use this list to collect cluster topic removals
    final List<BasicTopic> removalsToLog = new ArrayList<>(topics.size());
    // A null partition means that no topic in the batch needs a cluster removal record.
    final Integer partition = selectRemovalsToLogToCluster(topics, removalsToLog);

    if (partition == null) {
      LOG.trace("Topics removed but not logging any removals to the cluster");
    }
    else {
      LOG.trace("Logging removal of {} to cluster", removalsToLog);
      final PartitionLog.AppendResult result = getPartitionOwners().update(
          partition,
          (g, u) -> logRemoveTopics(operationType, partition, removalsToLog, g, u));

      // Any non-SUCCESS result aborts the removal before the superclass is called, so the
      // superclass sees nothing for this batch.
      if (result != PartitionLog.AppendResult.SUCCESS) {
        throw new NotPartitionOwnerException("Not owner of partition for partition "
            + partition);
      }
    }

    super.removeTopics(operationType, topics);
  }

  /**
   * Fills removalsToLog with the qualifying topics and returns the partition of the first one.
   * Callers must pass only topics from one partition; with assertions disabled, topics from other
   * partitions are still logged to the first topic's partition.
   */
  private Integer selectRemovalsToLogToCluster(Collection<? extends BasicTopic> topics, Collection<BasicTopic> removalsToLog) {
    Integer partition = null;

    for (final BasicTopic topic : topics) {
      if (topic.isReplicated() && shouldLogRemovalToCluster(topic)) {
        removalsToLog.add(topic);

        final String path = topic.getPath();

        if (partition == null) {
          partition = partitioning.pathToPartitionId(path);
        }
        else {
          assert partitioning.pathToPartitionId(path) == partition :
              "Batch topic removal logging must remove from a single partition";
        }
      }
    }

    return partition;
  }

  private static boolean shouldLogRemovalToCluster(BasicTopic topic) {
    final TopicState topicState = topic.getTopicState();

    // Unlike shouldLogToCluster, removal logging ignores the operation type, and CLUSTER-state
    // topics also qualify. The callers check isReplicated themselves.
    return topicState == TopicState.APPLICATION || topicState == TopicState.CLUSTER;
  }

  private PartitionLog.AppendResult logRemoveTopics(OperationType operationType, int partitionId, Collection<? extends BasicTopic> topics, int generation, int update)
      throws NotPartitionOwnerException {
    final PersistenceTopicSpecifications specifications = topicSpecifications.get(partitionId);

    // The initial capacity of two per topic is only a size hint. A CLUSTER topic with a new
    // specification adds three records.
    final List<PersistenceRecord> records = new ArrayList<>(topics.size() * 2);

    for (final BasicTopic topic: topics) {
      addRemovalRecords(records, operationType, specifications, topic, generation);
    }

    try {
      // All removals of the batch go in one AppendRecords call with a single generation and update
      // number.
      return getPartitionLogOperations().append(
          partitionId, new AppendRecords(generation, update, records));
    }
    catch (final HazelcastInstanceNotActiveException e) {
      LOG.debug("Failed to log topic removal operations because the local server is shutting down");
      return PartitionLog.AppendResult.NOT_OWNER;
    }
    catch (final PartitionMigratingException e) {
      // The level checks avoid building the topic count string when the level is off.
      if (LOG.isInfoEnabled()) {
        LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Removal", topics.size() + " topics", partitionId);
      }
      return PartitionLog.AppendResult.NOT_OWNER;
    }
    catch (final HazelcastException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Removal", topics.size() + " topics", partitionId, e);
      }
      return PartitionLog.AppendResult.NOT_OWNER;
    }
  }

  /**
   * Appends the records for removing one topic. A CLUSTER-state topic first gets an add record,
   * preceded by a specification record when its specification is new to this partition, and then
   * the removal. Other states get only the removal.
   */
  private static void addRemovalRecords(
      List<PersistenceRecord> records,
      OperationType operationType, PersistenceTopicSpecifications specifications,
      BasicTopic topic, int generation) {
    final int topicId = topic.getTopicId();
    final TopicState topicState = topic.getTopicState();

    if (topicState == TopicState.CLUSTER) {
      final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
      final int specificationId = specifications.put(specification);

      if (specificationId < 0) {
        // Negating a negative id gives the same positive id that Math.abs gives elsewhere.
        records.add(new TopicSpecificationRecord(operationType, topicState, generation, -specificationId, specification));
      }

      records.add(new AddTopicRecord(operationType, topicState, generation, topicId, generation,
          Math.abs(specificationId), topic.getPath()));
    }

    records.add(new RemoveTopicRecord(operationType, topicState, generation, topicId));
  }

  @Override
  public void updateValue(OperationType operationType, BasicTopic topic, IBytes value)
      throws NotPartitionOwnerException {

    // Logging to the cluster comes first, so a NotPartitionOwnerException stops the superclass
    // update.
    logUpdateTopic(UPDATE_VALUE_RECORD_CONSTRUCTOR, operationType, topic, value);
    super.updateValue(operationType, topic, value);
  }

  @Override
  public void updateDelta(OperationType operationType, BasicTopic topic, IBytes data)
      throws NotPartitionOwnerException {

    logUpdateTopic(UPDATE_DELTA_RECORD_CONSTRUCTOR, operationType, topic, data);
    super.updateDelta(operationType, topic, data);
  }

  private void logUpdateTopic(
      UpdateTopicRecordConstructor recordConstructor,
      OperationType operationType, BasicTopic topic, IBytes data)
      throws NotPartitionOwnerException {

    if (!shouldLogToCluster(operationType, topic)) {
      return;
    }

    final String path = topic.getPath();
    final int partitionId = partitioning.pathToPartitionId(path);

    // The try wraps the whole owner update, so exceptions thrown from the append inside the lambda
    // are caught here if update lets them through.
    try {
      PartitionLog.AppendResult result = getPartitionOwners().update(
          partitionId,
          (g, u) -> getPartitionLogOperations().append(
              partitionId,
              new AppendRecord(g, u, recordConstructor.create(operationType, g, topic, data))));

      if (result == PartitionLog.AppendResult.SUCCESS) {
        return;
      }
    }
    catch (final HazelcastInstanceNotActiveException e) {
      LOG.debug("Failed to complete logging update of {} because the local server is shutting down", topic);
    }
    catch (final PartitionMigratingException e) {
      LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Update", topic, partitionId);
    }
    catch (final HazelcastException e) {
      LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Update", topic, partitionId, e);
    }

    // Reached both when the append returns something other than SUCCESS and after any caught
    // Hazelcast exception, so every failure surfaces as the same exception.
    throw new NotPartitionOwnerException("Not owner of partition for path " + path);
  }

  @Override
  public CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes value, Runnable afterAction) {
    // logValueToFile is evaluated before logUpdateTopicAsync runs, so file logging starts even
    // when the topic is not logged to the cluster.
    return logUpdateTopicAsync(
        UPDATE_VALUE_RECORD_CONSTRUCTOR,
        operationType,
        topic,
        value,
        logValueToFile(operationType, topic, value),
        afterAction);
  }

  @Override
  public CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes data, Runnable afterAction) {
    return logUpdateTopicAsync(
        UPDATE_DELTA_RECORD_CONSTRUCTOR,
        operationType,
        topic,
        data,
        logDeltaToFile(operationType, topic, data),
        afterAction);
  }

  private CompletionStage<?> logUpdateTopicAsync(
      UpdateTopicRecordConstructor recordConstructor,
      OperationType operationType,
      BasicTopic topic,
      IBytes data,
      CompletionStage<?> fileLoggingResult,
      Runnable afterAction) {
    // Without cluster logging there is no partition ordering to wait for, so afterAction runs
    // immediately on the calling thread, before the file stage may have completed.
    if (!shouldLogToCluster(operationType, topic)) {
      afterAction.run();
      return fileLoggingResult;
    }

    final int partitionId = partitioning.pathToPartitionId(topic.getPath());

    // The cluster stage fails with ClusterRepartitionException on any failed append, which also
    // fails the combined stage.
    return combineFileResult(getPartitionOwners().updateAsync(
        partitionId,
        (generation, update) -> logAndTranslateHazelcastExceptions(
            getPartitionLogOperations().appendAsync(
                partitionId,
                new AppendRecord(generation, update, recordConstructor.create(operationType, generation, topic, data))),
            topic,
            partitionId),
        afterAction),
        fileLoggingResult);
  }

  @Override
  public CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics, Runnable beforeAction) {
    // Use this list to collect cluster topic removals
    final List<BasicTopic> removalsToLogToCluster = new ArrayList<>(topics.size());
    final Integer optionalPartitionId = selectRemovalsToLogToCluster(topics, removalsToLogToCluster);

    if (optionalPartitionId == null) {
      LOG.trace("Topics removed but not logging any removals to the cluster");
      return super.removeTopicsAsync(operationType, topics, beforeAction);
    }
    else {
      LOG.trace("Logging removal of {} to cluster", removalsToLogToCluster);
      final int partitionId = optionalPartitionId;

      // beforeAction is queued in the partition's after-action order before the append is started,
      // and updateAsync gets a no-op. This places the caller's action ahead of the removal's own
      // slot in that order.
      getPartitionOwners().executeInAfterActionOrder(partitionId, beforeAction);

      return combineFileResult(getPartitionOwners().updateAsync(
          partitionId,
          (generation, update) -> {
            // The specification table is read inside the lambda, at the time PartitionOwners runs
            // the append.
            final PersistenceTopicSpecifications specifications = topicSpecifications.get(partitionId);

            final List<PersistenceRecord> records = new ArrayList<>(removalsToLogToCluster.size() * 2);

            for (final BasicTopic topic: removalsToLogToCluster) {
              addRemovalRecords(records, operationType, specifications, topic, generation);
            }

            return logAndTranslateHazelcastExceptions(
                getPartitionLogOperations().appendAsync(
                    partitionId,
                    new AppendRecords(generation, update, records)),
                "Removal of " + removalsToLogToCluster.size() + " topics",
                partitionId);
          },
          () -> {}),
          logRemovesToFile(operationType, topics));
    }
  }

  @Override
  public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic, Runnable beforeAction) {
    // As in the batch selection, only replicated topics in a suitable state are logged.
    if (!topic.isReplicated() || !shouldLogRemovalToCluster(topic)) {
      // The superclass handles the topic, and beforeAction, when no cluster record is needed.
      return super.removeTopicAsync(operationType, topic, beforeAction);
    }

    final int partitionId = partitioning.pathToPartitionId(topic.getPath());

    getPartitionOwners().executeInAfterActionOrder(partitionId, beforeAction);

    return combineFileResult(getPartitionOwners().updateAsync(
        partitionId,
        (generation, update) -> {
          // At most three records result: specification, add and remove.
          final List<PersistenceRecord> records = new ArrayList<>();
          addRemovalRecords(records, operationType, topicSpecifications.get(partitionId), topic, generation);

          return logAndTranslateHazelcastExceptions(
              getPartitionLogOperations().appendAsync(
                  partitionId,
                  new AppendRecords(generation, update, records)),
              topic,
              partitionId);
        },
        () -> {}),
        logRemoveToFile(operationType, topic));
  }

  @Override
  public void executeInAfterActionOrderAsync(OperationType operationType, BasicTopic topic, Runnable afterAction) {
    // Mirrors logUpdateTopicAsync: a topic with no cluster logging has no partition order, so the
    // action runs at once.
    if (!shouldLogToCluster(operationType, topic)) {
      afterAction.run();
    }
    else {
      getPartitionOwners().executeInAfterActionOrder(partitioning.pathToPartitionId(topic.getPath()), afterAction);
    }
  }

  @Override
  public boolean markPartitionFileRecoveryComplete(int partition) {
    // The extra false argument sets an option of PartitionOwners.update that this class does not
    // otherwise use. Failures map to NOT_OWNER as in the other synchronous appends.
    Object r = getPartitionOwners().update(partition, (g, u) -> {
      try {
        return getPartitionLogOperations().append(
            partition, new MarkPartitionFileRecoveryComplete(g, u));
      } catch (final HazelcastInstanceNotActiveException e) {
        LOG.debug("Failed to mark partition file recovery complete because the local server is shutting down");
        return PartitionLog.AppendResult.NOT_OWNER;
      } catch (final PartitionMigratingException e) {
        LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", "The completion of file recovery", partition);
        return PartitionLog.AppendResult.NOT_OWNER;
      } catch (final HazelcastException e) {
        LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", "The completion of file recovery", partition, e);
        return PartitionLog.AppendResult.NOT_OWNER;
      }
    }, false);

    LOG.trace("markPartitionFileRecoveryComplete({}) -> {}", partition, r);

    // The comparison is written with SUCCESS first, so a null result gives false. Any result other
    // than SUCCESS also gives false.
    return PartitionLog.AppendResult.SUCCESS == r;
  }

  private static CompletionStage<?> combineFileResult(CompletionStage<?> partitionResult, CompletionStage<?> fileResult) {
    // The combined value is the partition result; the file result is used only for its completion
    // or failure, and if either stage fails the combined stage fails too.
    return partitionResult.thenCombine(fileResult, (t, u) -> t);
  }

  @FunctionalInterface
  private interface UpdateTopicRecordConstructor {
    UpdateTopicRecord create(OperationType operationType, int generation, BasicTopic topic, IBytes data);
  }
}
