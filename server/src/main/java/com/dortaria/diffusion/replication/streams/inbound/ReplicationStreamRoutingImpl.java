/*
 * Applies a cluster peer's replication stream to the local topic tree: partition lifecycle events,
 * topic add, update, delta and remove notifications keyed by the peer's topic ids, and
 * serialised-object changes. Every tree change runs inside
 * partitionOwners.runIfReplicationStreamOwns for the partition derived from the topic path, or
 * partition 0 for serialised objects. RemoteTopicIds maps the peer's ids to local topics:
 * onTopicAdded fills it, messages and removals read it, and partition events clear it per
 * partition. Asynchronous tree operations are not awaited, and their failures are only logged.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.predicates.IntObjectPredicate;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.replication.SerialisedObjectRestorer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ReplicationStreamRouting}.
 */
@ThreadSafe
public final class ReplicationStreamRoutingImpl implements ReplicationStreamRouting {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationStreamRoutingImpl.class);

    /**
     * Message type of a topic value update.
     */
    private static final byte MESSAGE_UPDATE = 4;

    /**
     * Message type of a topic delta.
     */
    private static final byte MESSAGE_DELTA = 5;

    /**
     * Mapping between remote topic ids and local topics.
     */
    @InboundThreadOnly
    private final RemoteTopicIds remoteTopicIds = new RemoteTopicIds();

    /**
     * Collaborators are fixed at construction; the only mutable state in this class is the
     * remoteTopicIds mapping.
     */
    private final PartitionOwners partitionOwners;
    private final PartitionClaimer partitionClaimer;
    private final TopicPartitioning partitioning;
    private final TopicServices topicServices;
    private final SerialisedObjectRestorer serialisedObjectRestorer;
    private final TopicTree topicTree;
    private final PartitionReadyTracker partitionReadyTracker;

    /**
     * Constructor.
     *
     * @param partitionOwners The partition owners.
     * @param partitionClaimer The partition claimer.
     * @param partitioning The TopicPartitioning.
     * @param topicServices The topic control services.
     * @param serialisedObjectRestorer sets the restored serialised objects
     * @param topicTree The topic tree.
     * @param partitionReadyTracker The {@link PartitionReadyTracker}.
     */
    public ReplicationStreamRoutingImpl(
            PartitionOwners partitionOwners,
            PartitionClaimer partitionClaimer,
            TopicPartitioning partitioning,
            TopicServices topicServices,
            SerialisedObjectRestorer serialisedObjectRestorer,
            TopicTree topicTree,
            PartitionReadyTracker partitionReadyTracker
    ) {
        this.partitionOwners = partitionOwners;
        this.partitionClaimer = partitionClaimer;
        this.partitioning = partitioning;
        this.topicServices = topicServices;
        this.serialisedObjectRestorer = serialisedObjectRestorer;
        this.topicTree = topicTree;
        this.partitionReadyTracker = partitionReadyTracker;
    }

    @Override
    public void onPartitionEvent(ReplicationSession session, PartitionEvent event) {
        final PartitionGeneration partitionGeneration = event.getPartitionGeneration();
        final int partition = partitionGeneration.getPartition();
        LOG.trace("onPartitionEvent({}, {})", session, event);
        switch (event.getType()) {
            case PARTITION_GAINED:
                // Records the session's claim on the new generation first, so the ownership check
                // below can succeed for this session.
                partitionOwners.onReplicationStreamGeneration(partitionGeneration, session, partitionClaimer);
                /* Clear the remote topic ids held for this partition. */
                remoteTopicIds.discardTopicsForPartition(partition);
                // Collected before the ownership check. The predicate also clears the removed mark
                // on each replicated topic it examines, even on topics it then filters out.
                final List<Topic> toMark = partitionStream(partition)
                    .filter(selectTopicsToMarkStale())
                    .collect(Collectors.toList());
                // Only the owning stream marks the topics STALE. Topics that are still STALE when
                // the partition is later recovered are removed by the PARTITION_RECOVERED branch.
                partitionOwners.runIfReplicationStreamOwns(
                        partition,
                        session,
                        pg -> toMark.forEach(t -> t.assertAndSetState(t.getTopicState(), TopicState.STALE)));
                break;
            case PARTITION_0_CONFIGURATION_RECOVERED:
                // Partition 0 configuration recovery is only reported to the tracker; no topics
                // are touched.
                partitionReadyTracker.onPartition0ConfigurationRecovered();
                break;
            case PARTITION_RECOVERED:
                // A generation is recorded only once file recovery is complete. Until then,
                // ownership stays with whatever generation was recorded earlier.
                if (partitionGeneration.isFileRecoveryComplete()) {
                    partitionOwners.onReplicationStreamGeneration(partitionGeneration, session, partitionClaimer);
                }

                final List<Topic> topicsToRemove = new ArrayList<>();
                final List<UniversalTopic> topicsWithStaleValues = new ArrayList<>();

                findCandidatesForPostRecoveryFixup(partitionGeneration, topicsToRemove, topicsWithStaleValues);

                // Topics with stale values are removed and then re-added below, so they belong in
                // both lists.
                topicsToRemove.addAll(topicsWithStaleValues);
                partitionOwners.runIfReplicationStreamOwns(
                        partition,
                        session,
                        pg -> {
                            final BiConsumer<Object, Throwable> handleErrors =
                                    handleAsyncResult(pg, session);

                            // The bulk removal is issued before the re-adds. Each re-add uses the
                            // topic's own specification, the NoTopic constraint and a null initial
                            // value.
                            topicServices.removeTopicsAsync(topicsToRemove, OperationType.REPLICA)
                                .whenComplete(handleErrors);

                            // For example, a REPLICA topic still holding a retained value that the
                            // peer did not resend is logged, removed and then re-created empty
                            // with the same path and specification.
                            for (final UniversalTopic topic : topicsWithStaleValues) {
                                if (LOG.isErrorEnabled()) {
                                    LOG.error("CLUSTERING_TOPIC_REPLICATION_STREAM_MISSING_VALUE",
                                        session,
                                        partitionGeneration,
                                        topic.getPath());
                                }
                                final CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                                    topicServices.addTopicAsync(
                                        topic.getPath(),
                                        OperationType.REPLICA,
                                        topic.getTopicSpecification(),
                                        NoTopic.get(),
                                        null)
                                    .whenComplete(handleErrors);

                                // Moves the remote id onto the re-created topic. An unmapped topic
                                // has no id to move.
                                if (remoteTopicIds.contains(topic)) {
                                    // Passes the pending add so the mapping can point at the new
                                    // topic object rather than the removed one.
                                    addTopicMapping(
                                        session,
                                        pg,
                                        remoteTopicIds.remove(topic),
                                        topic.getPath(),
                                        result);
                                }
                            }
                        });

                // Reported whether or not this stream owns the partition, and before any of the
                // async removes or adds have completed.
                partitionReadyTracker.onPartitionRecovered(partitionGeneration);
                break;
            default:
                // Any other event type drops the peer's ids for the partition. Later messages for
                // those ids are then discarded as unknown topics.
                remoteTopicIds.discardTopicsForPartition(partition);
        }
    }

    /**
     * Splits the partition's replicated topics into two groups. STALE topics are always removed,
     * and FILE_BLOCKED topics are removed too once file recovery is complete. Other topics in
     * REPLICA state that still hold a retained binary value go to topicsWithStaleValues. Every
     * other topic is left alone.
     */
    private void findCandidatesForPostRecoveryFixup(
            PartitionGeneration partitionGeneration,
            List<Topic> toRemove,
            List<UniversalTopic> topicsWithStaleValues) {
        final Predicate<TopicState> selectTopicsToRemove;
        if (partitionGeneration.isFileRecoveryComplete()) {
            selectTopicsToRemove = s -> s == TopicState.STALE || s == TopicState.FILE_BLOCKED;
        }
        else {
            selectTopicsToRemove = s -> s == TopicState.STALE;
        }

        partitionStream(partitionGeneration.getPartition())
            .forEach(t -> {
                final TopicState topicState = t.getTopicState();
                if (selectTopicsToRemove.test(topicState)) {
                    toRemove.add(t);
                }
                else if (topicState == TopicState.REPLICA && t.getRetainedBinaryValue() != null) {
                    topicsWithStaleValues.add(t);
                }
            });
    }

    private int toPartitionId(final Topic topic) {
        // The partition is derived from the path alone, so a topic and its peer id always resolve
        // to the same partition.
        return partitioning.pathToPartitionId(topic.getPath());
    }

    private static Predicate<Topic> selectTopicsToMarkStale() {
        return t -> {
            final TopicState state = t.getTopicState();
            if (t.isRemoved()) {
                t.unmarkRemoved();
            }
            // Note that state is read before unmarkRemoved. The choice is therefore made on the
            // state as it was on entry.
            return state != TopicState.STALE && state != TopicState.FILE_BLOCKED;
        };
    }

    private Stream<UniversalTopic> partitionStream(final int partition) {
        // Only replicated UniversalTopic instances whose path hashes to the partition are
        // included; other topics in the tree are ignored.
        return topicTree.streamOf(UniversalTopic.class)
            .filter(t -> t.isReplicated() && toPartitionId(t) == partition);
    }

    @Override
    public void onTopicAdded(
            ReplicationSession session,
            int remoteTopicId,
            String path,
            TopicSpecification specification,
            IBytes initialValue) {
        // Ownership is checked against the partition of the path. A notification for a partition
        // this stream does not own adds nothing and records no mapping.
        final int partition = partitioning.pathToPartitionId(path);
        partitionOwners.runIfReplicationStreamOwns(
                partition,
                session,
                pg -> {
                    // The Unconstrained constraint lets the add proceed whether or not a topic
                    // already exists at the path.
                    final CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                        topicServices.addTopicAsync(
                            path,
                            OperationType.REPLICA,
                            specification,
                            Unconstrained.get(),
                            initialValue)
                        .whenComplete(handleAsyncResult(pg, session));

                    // Called right after the add is issued, which may be before it completes;
                    // addTopicMapping deals with both cases.
                    addTopicMapping(session, pg, remoteTopicId, path, result);
                });
    }

    private void addTopicMapping(
        ReplicationSession session,
        PartitionGeneration partitionGeneration,
        int remoteTopicId,
        String path,
        CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicResult) {
        // Only the future's state at this moment is inspected; nothing waits for it to complete.
        final CompletableFuture<Pair<UniversalTopic, TopicControl.AddTopicResult>> cf =
            addTopicResult.toCompletableFuture();
        // An add that has already failed leaves no mapping. The failure has already been logged by
        // the completion handler.
        if (!cf.isCompletedExceptionally()) {
            final UniversalTopic topic;
            if (cf.isDone()) {
                // Done and not exceptional, so join returns at once without blocking.
                topic = cf.join().getFirst();
            }
            else {
                // The add has not completed yet, so use the topic currently in the tree.
                topic = (UniversalTopic) topicTree.findTopic(path);
            }
            // The new mapping is stored before the clash check, so the latest notification always
            // wins.
            final Topic existing = remoteTopicIds.put(remoteTopicId, topic);
            if (existing != null) {
                // Chooses the wording by comparing identity: the same topic object means the peer
                // announced it twice, while a different object means the id was reused for another
                // topic.
                String message = existing == topic
                                    ? "Duplicate topic notification for topic id " + remoteTopicId + " and topic "
                                        + '[' + topic + ']'
                                    : "Existing entry for topic id " + remoteTopicId + " [" + existing + ']' +
                                        " replaced with [" + topic + ']';
                handleStreamCorruption(session, partitionGeneration, new IllegalStateException(message));
            }
        }
    }

    @Override
    public void onTopicMessage(ReplicationSession session, ClientTopicMessage message) {
        final int remoteTopicId = message.getTopicId();
        // Ids never added, or already discarded by a partition event, give null here.
        final UniversalTopic topic = remoteTopicIds.get(remoteTopicId);
        if (topic != null) {
            final int partition = toPartitionId(topic);
            // Messages for topics in partitions this stream no longer owns are silently skipped.
            partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> processTopicMessage(pg, session, topic, message));
        }
        else {
            handleUnknownTopic(session, remoteTopicId);
        }
    }

    private static void processTopicMessage(
            PartitionGeneration partitionGeneration,
            ReplicationSession session,
            UniversalTopic topic,
            ClientTopicMessage message) {
        // Type 4 replaces the value and type 5 applies a delta. Any other type is logged as stream
        // corruption and the topic is not changed.
        final byte messageType = message.getMessageType();
        if (messageType == MESSAGE_UPDATE) {
            topic.updateAsync(OperationType.REPLICA, message.getBody())
                    .whenComplete(handleAsyncResult(partitionGeneration, session));
        }
        else if (messageType == MESSAGE_DELTA) {
            topic.applyDeltaAsync(OperationType.REPLICA, message.getBody())
                    .whenComplete(handleAsyncResult(partitionGeneration, session));
        }
        else {
            handleStreamCorruption(
                    session,
                    partitionGeneration,
                    new IllegalArgumentException("Unrecognised message:" + message));
        }
    }

    @Override
    public void onTopicRemoved(ReplicationSession session, int remoteTopicId) {
        // The mapping is dropped before the ownership check. An id for a partition this stream
        // does not own is therefore forgotten without the topic being removed.
        final UniversalTopic topic = remoteTopicIds.remove(remoteTopicId);
        if (topic != null) {
            final int partition = toPartitionId(topic);
            partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> topicServices.removeTopicAsync(topic, OperationType.REPLICA)
                        .whenComplete(handleAsyncResult(pg, session)));
        }
        else {
            handleUnknownTopic(session, remoteTopicId);
        }
    }

    @Override
    public void onSerialisedObject(ReplicationSession session, SerialisedObject object) {
        // Serialised objects are tied to partition 0, so only the stream that owns partition 0 may
        // change them.
        partitionOwners.runIfReplicationStreamOwns(0, session, pg -> serialisedObjectRestorer.update(object));
    }

    @Override
    public void onRemoveSerialisedObject(ReplicationSession session, SerialisedKey key) {
        partitionOwners.runIfReplicationStreamOwns(0, session, pg -> serialisedObjectRestorer.remove(key));
    }

    /**
     * Logs a corruption of the replication stream.
     *
     * @param session The replication session.
     * @param partitionGeneration The partition generation.
     * @param throwable The throwable.
     */
    private static void handleStreamCorruption(
            ReplicationSession session,
            PartitionGeneration partitionGeneration,
            final Throwable throwable) {
        // Only logs; the stream keeps running and later messages are still processed.
        LOG.error("CLUSTERING_TOPIC_REPLICATION_STREAM_CORRUPT", session, partitionGeneration, throwable);
    }

    /**
     * Logs that a remote topic id was not found.
     *
     * @param session The replication session.
     * @param remoteTopicId The peer's topic id.
     */
    private static void handleUnknownTopic(ReplicationSession session, int remoteTopicId) {
        // Logged at debug because unknown ids are expected after a partition's ids have been
        // discarded.
        LOG.debug("Discarding update from cluster peer {} for an unknown topic with remote id {}.", session,
            remoteTopicId);
    }

    /**
     * Creates a completion handler for asynchronous requests to the topic tree that logs any failure.
     *
     * @param partitionGeneration The partition generation.
     * @param session The replication session.
     * @return The a {@link BiConsumer} to handle the response.
     */
    private static BiConsumer<Object, Throwable> handleAsyncResult(
            PartitionGeneration partitionGeneration,
            ReplicationSession session) {
        // The result value is ignored; only a non-null throwable is logged, tagged with the
        // session and generation.
        return (r, e) -> {
            if (e != null) {
                LOG.error("CLUSTERING_TOPIC_REPLICATION_STREAM_FAILED", session, partitionGeneration, e);
            }
        };
    }

    /**
     * A class to hold the two-way mapping between remote topic ids and {@link UniversalTopic topics} for this
     * {@link ReplicationStreamRoutingImpl}.
     */
    @NotThreadSafe
    private final class RemoteTopicIds {
        /**
         * Both maps must always hold the same pairs in opposite directions, so every method below
         * updates them together.
         */
        @InboundThreadOnly
        private final IntObjectMap<UniversalTopic> idToTopic = HPPCFactory.createIntObjectMap();

        @InboundThreadOnly
        private final ObjectIntMap<UniversalTopic> topicToId = HPPCFactory.createObjectIntMap();

        /**
         * Maps the given remote topic id to the topic.
         *
         * @param remoteTopicId the remote topic id.
         * @param topic the topic
         * @return the topic previously mapped to the id, or null if there was none
         */
        UniversalTopic put(int remoteTopicId, UniversalTopic topic) {
            // The id-to-topic direction returns the displaced topic. The reverse put just
            // overwrites any earlier id for the same topic.
            final UniversalTopic existing = idToTopic.put(remoteTopicId, topic);
            topicToId.put(topic, remoteTopicId);
            return existing;
        }

        /**
         * Remove the given topic.
         *
         * @param topic to remove
         * @return the remote topic ID, or 0 if it was not previously mapped
         */
        int remove(UniversalTopic topic) {
            // The recovery path checks contains first, so this method only receives topics that
            // are mapped.
            final int removed = topicToId.remove(topic);
            idToTopic.remove(removed);
            return removed;
        }

        /**
         * Remove the mapping for the given remote topic ID.
         *
         * @param remoteTopicId - topic ID to remove
         * @return the topic or null, if it was not mapped
         */
        UniversalTopic remove(int remoteTopicId) {
            final UniversalTopic removed = idToTopic.remove(remoteTopicId);
            // The reverse entry is found through the topic just removed, so both directions stay
            // in step.
            topicToId.remove(removed);
            return removed;
        }

        /**
         * @param topic the topic
         * @return whether the topic is mapped to a remote topic ID
         */
        boolean contains(UniversalTopic topic) {
            return topicToId.containsKey(topic);
        }

        /**
         * Get the topic for the given remote topic ID.
         *
         * @param remoteTopicId the remote topic ID
         * @return the topic or null, if it was not mapped
         */
        UniversalTopic get(int remoteTopicId) {
            return idToTopic.get(remoteTopicId);
        }

        /**
         * Discard all the topics currently mapped to the given partition.
         *
         * @param partition the partition
         */
        void discardTopicsForPartition(final int partition) {
            // The reverse entry is removed inside the predicate, so both maps are cleared in the
            // same pass. The partition is recomputed from each topic's path.
            idToTopic.removeAll((IntObjectPredicate<UniversalTopic>) (id, t) -> {
                if (toPartitionId(t) == partition) {
                    topicToId.remove(t);
                    return true;
                }
                return false;
            });
        }
    }
}
