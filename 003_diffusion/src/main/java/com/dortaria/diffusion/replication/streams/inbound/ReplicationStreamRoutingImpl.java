package com.dortaria.diffusion.replication.streams.inbound;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.data.UniversalTopic;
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
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A {@link ReplicationStreamRouting} implementation that routes external
 * {@link com.dortaria.diffusion.replication.streams.ReplicationStream}
 * events to the correct locally owned {@code Topic}. Events are only applied
 * while the replication stream owns the partition.
 */
@ThreadSafe
public final class ReplicationStreamRoutingImpl implements ReplicationStreamRouting {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationStreamRoutingImpl.class);

    //Map of topicId to local topic. This map is only modified on the replication threads (including when
    //owners are modified revoked). We do not need locking to modify this or back pressure to read from it.
    @InboundThreadOnly
    private final RemoteTopicIds remoteTopicIds = new RemoteTopicIds();

    private final PartitionOwners partitionOwners;

    private final PartitionClaimer partitionClaimer;

    //The partitioning instance.
    private final TopicPartitioning partitioning;

    //Accessor for topic services.
    private final TopicServices topicServices;
    private final TopicTree topicTree;
    private final SerialisedObjectRestorer serialisedObjectRestorer;
    private final PartitionReadyTracker partitionReadyTracker;

    /**
     * Create an instance of {@link ReplicationStreamRoutingImpl}.
     * @param partitionOwners Accessor for controlling partition ownership (used to get the partition
     * listener).
     * @param partitionClaimer used to determine whether this node owns the partition
     * @param partitioning Accessor for mapping topic path to partition.
     * @param topicServices topic services
     * @param serialisedObjectRestorer serialised object accessor
     * @param topicTree topic tree
     * @param partitionReadyTracker tracks the ready state of clustering partitions.
     */
    public ReplicationStreamRoutingImpl(
                    PartitionOwners partitionOwners,
                    PartitionClaimer partitionClaimer,
                    TopicPartitioning partitioning,
                    TopicServices topicServices,
                    SerialisedObjectRestorer serialisedObjectRestorer,
                    TopicTree topicTree,
                    PartitionReadyTracker partitionReadyTracker) {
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
        PartitionGeneration partitionGeneration = event.getPartitionGeneration();
        int partition = partitionGeneration.getPartition();

        LOG.trace("onPartitionEvent({}, {})", session, event);

        //Note, this is called in the replication thread.

        switch (event.getType()) {
            case PARTITION_GAINED:
                //When we gain ownership of a partition we mark any topics we replicate on that
                // partition as stale - We have not received any messages yet.
                partitionOwners.onReplicationStreamGeneration(partitionGeneration, session, partitionClaimer);
                //Clear any topics remembered for the partition
                remoteTopicIds.discardTopicsForPartition(partition);
                //Mark all topics as stale, except those already STALE or FILE_BLOCKED
                List<Topic> toMark = findTopicsToMarkAsStale(partition);
                partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> {
                        //This is done on the external message pool
                        toMark.forEach(ReplicationStreamRoutingImpl::markReplicatedTopicAsStale);
                    });
                break;
            case PARTITION_0_CONFIGURATION_RECOVERED:
                partitionReadyTracker.onPartition0ConfigurationRecovered();
                break;
            case PARTITION_RECOVERED:
                //We only do this when the event happens for the generation we currently own.
                //This ensures that at most one recovery at a time will modify the topic tree.
                if (partitionGeneration.isFileRecoveryComplete()) {
                    //if file recovery is complete we may at this point no longer own this partition
                    partitionOwners.onReplicationStreamGeneration(partitionGeneration, session, partitionClaimer);
                }
                //Topics that are still STALE (or FILE_BLOCKED once file recovery is complete) are removed.
                //Replica topics with stale values are removed and added again.
                List<Topic> topicsToRemove = new ArrayList<>();
                List<UniversalTopic> topicsWithStaleValues = new ArrayList<>();
                // The fixup lists are filled on the replication thread and then used by the task
                // below.
                findCandidatesForPostRecoveryFixup(
                    session,
                    partitionGeneration,
                    topicsToRemove,
                    topicsWithStaleValues);
                // Topics with stale values are also put on the removal list. This makes the single
                // removeTopics call delete them before the loop below re-adds them from their own
                // path and specification.
                topicsToRemove.addAll(topicsWithStaleValues);
                partitionOwners.runIfReplicationStreamOwns(
                    partition,
                    session,
                    pg -> {
                        //This is done on the external message pool
                        //Remove the selected topics.
                        topicServices.removeTopics(topicsToRemove, OperationType.REPLICA);

                        //rebind the topics with stale values
                        for (UniversalTopic topic : topicsWithStaleValues) {
                            CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                                topicServices.addTopicAsync(topic.getPath(),
                                                            OperationType.REPLICA,
                                                            topic.getTopicSpecification(),
                                                            NoTopic.get(),
                                                            null)
                                    .whenComplete(handleAsyncResult(partition, session));
                            // The topic's previous remote id is carried over, so the re-added
                            // topic still receives messages sent under that id.
                            if (remoteTopicIds.contains(topic)) {
                                addTopicMapping(session, partition, remoteTopicIds.remove(topic), topic.getPath(), result);
                            }
                        }
                    });
                // Readiness is reported whether or not the fixup task ran for this stream.
                partitionReadyTracker.onPartitionRecovered(partitionGeneration);

                break;
            // Every other event type starts a new generation, so remote ids remembered for the
            // partition are no longer valid.
            default:
                //Note that all other transitions have a new generation. Remove the prior generation's remembered
                //topics.
                remoteTopicIds.discardTopicsForPartition(partition);
        }
    }

    private void findCandidatesForPostRecoveryFixup(
        ReplicationSession session,
        PartitionGeneration partitionGeneration,
        List<Topic> removalCandidates,
        List<UniversalTopic> topicsWithStaleValues) {

        // FILE_BLOCKED topics are removed only once file recovery is complete. Before that, only
        // STALE topics are selected, and FILE_BLOCKED ones stay in the tree.
        Predicate<TopicState> selectTopicsToRemove =
            partitionGeneration.isFileRecoveryComplete()
                ? s -> s == TopicState.STALE || s == TopicState.FILE_BLOCKED
                : s -> s == TopicState.STALE;

        visitPartition(
            partitionGeneration.getPartition(),
            t -> {
                TopicState s = t.getTopicState();
                if (selectTopicsToRemove.test(s)) {
                    removalCandidates.add(t);
                }
                else if (s == TopicState.REPLICA && ((UniversalTopic) t).getRetainedBinaryValue() != null) {
                    LOG.error(
                        "CLUSTERING_TOPIC_REPLICATION_STREAM_MISSING_VALUE",
                        session,
                        partitionGeneration.getPartition(),
                        t.getPath());
                    topicsWithStaleValues.add((UniversalTopic) t);
                }
            });
    }

    /**
     * The partition is always computed from the topic path through the shared partitioning.
     */
    private int toPartitionId(Topic topic) {
        return partitioning.pathToPartitionId(topic.getPath());
    }

    private static void markReplicatedTopicAsStale(Topic topic) {
        // The topic's current state is passed as the expected state. The transition therefore
        // starts from the state held when the task runs, not the state seen when the list was
        // built.
        topic.assertAndSetState(topic.getTopicState(), TopicState.STALE);
    }

    private List<Topic> findTopicsToMarkAsStale(int partition) {
        List<Topic> result = new ArrayList<>();
        visitPartition(
            partition,
            t -> {
                TopicState state = t.getTopicState();
                if (state != TopicState.STALE && state != TopicState.FILE_BLOCKED) {
                    result.add(t);
                }
            });
        return result;
    }

    private void visitPartition(
        int partition,
        Consumer<Topic> visitor) {
        topicTree.forEachDescendantTopic(
            node -> {
                // Only replicated topics are visited, and the partition is derived from each
                // topic's path.
                if (node.isReplicated() && toPartitionId(node) == partition) {
                    visitor.accept(node);
                }
            });
    }

    @Override
    public void onTopicAdded(
        ReplicationSession session,
        final int remoteTopicId,
        final String path,
        final TopicSpecification specification) {

        // The partition is derived from the path, so the add is skipped when this stream does not
        // own that partition.
        final int partition = partitioning.pathToPartitionId(path);
        partitionOwners.runIfReplicationStreamOwns(
            partition,
            session,
            pg -> {
                //This is done on the external message pool
                CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> result =
                    topicServices.addTopicAsync(path,
                                                OperationType.REPLICA,
                                                specification)
                        .whenComplete(handleAsyncResult(partition, session));
                // The mapping is recorded inside the owned task, so no id is remembered for topics
                // this stream did not add.
                addTopicMapping(session, partition, remoteTopicId, path, result);
            });
    }

    private void addTopicMapping(
        ReplicationSession session,
        int partition,
        int remoteTopicId,
        String path,
        CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicResult) {

        //If this was successfully created then update the map from node topic ID to local topic.
        //If a topic is already mapped for the ID at this point there is a problem with how we are
        //recovering from the stream.
        CompletableFuture<Pair<UniversalTopic, TopicControl.AddTopicResult>> cf = addTopicResult.toCompletableFuture();
        // A failed add leaves no mapping, so later messages and removals for this remote id are
        // ignored.
        if (!cf.isCompletedExceptionally()) {
            UniversalTopic topic;
            if (cf.isDone()) {
                topic = cf.join().getFirst();
            } else {
                // When the add has not completed yet, the mapping uses whatever topic the tree
                // holds at the path. Without a mapping, messages for this remote id would be
                // dropped by onTopicMessage.
                topic = (UniversalTopic) topicTree.findTopic(path);
            }
            Topic existing = remoteTopicIds.put(remoteTopicId, topic);
            // The new mapping is kept even when an entry already existed. A repeat of the same
            // topic or a replaced topic is only logged as corruption.
            if (existing != null) {
                String message;
                if (existing == topic) {
                    message = "Duplicate topic notification for topic id " + remoteTopicId + " and topic [" + topic + "]";
                } else {
                    message =
                        "Existing entry for topic id "
                        + remoteTopicId
                        + " ["
                        + existing
                        + "] replaced with ["
                        + topic
                        + "]";
                }
                handleStreamCorruption(
                    session,
                    partition,
                    new IllegalStateException(message));
            }
        }
    }

    @Override
    public void onTopicMessage(ReplicationSession session, final ClientTopicMessage message) {

        // Ids with no mapping are ignored, for example after a discard or a failed add.
        final UniversalTopic topic = remoteTopicIds.get(message.getTopicId());
        if (topic != null) {
            final int partition = toPartitionId(topic);
            partitionOwners.runIfReplicationStreamOwns(
                partition,
                session,
                pg -> {
                    processTopicMessage(partition, session, topic, message);
                });
        }
    }

    private static void processTopicMessage(
        int partition,
        ReplicationSession session,
        UniversalTopic topic,
        final ClientTopicMessage message) {

        //This is done on the external message pool
        //This message is passed straight through.
        //Message type 4 carries an update, message type 5 a delta.
        byte messageType = message.getMessageType();
        // Any message type other than 4 or 5 leaves the topic unchanged and is logged as stream
        // corruption.
        if (messageType == 4) {
            topic.updateAsync(
                OperationType.REPLICA,
                message.getBody())
                .whenComplete(handleAsyncResult(partition, session));
        } else if (messageType == 5) {
            topic.applyDeltaAsync(
                OperationType.REPLICA,
                message.getBody())
                .whenComplete(handleAsyncResult(partition, session));
        } else {
            handleStreamCorruption(
                session,
                partition,
                new IllegalArgumentException("Unrecognised message:" + message));
        }
    }

    @Override
    public void onTopicRemoved(
        ReplicationSession session,
        int remoteTopicId) {

        // The mapping is removed at once, even when this stream no longer owns the partition and
        // the topic itself is left in place.
        final UniversalTopic topic = remoteTopicIds.remove(remoteTopicId);
        if (topic != null) {
            int partition = partitioning.pathToPartitionId(topic.getPath());
            partitionOwners.runIfReplicationStreamOwns(
                partition,
                session,
                pg -> {
                    //This is done on the external message pool
                    topicServices.removeTopicAsync(topic, OperationType.REPLICA)
                        .whenComplete(handleAsyncResult(partition, session));
                });
        }
    }

    @Override
    public void onSerialisedObject(ReplicationSession session, SerialisedObject object) {
        // Serialised objects follow partition 0 and are applied only while this stream owns
        // partition 0.
        partitionOwners.runIfReplicationStreamOwns(
            0,
            session,
            pg -> {
                //This is done on the external message pool
                serialisedObjectRestorer.update(object);
            });
    }

    @Override
    public void onRemoveSerialisedObject(ReplicationSession session, SerialisedKey key) {
        // Removals follow the same partition 0 ownership rule as updates.
        partitionOwners.runIfReplicationStreamOwns(
            0,
            session,
            pg -> {
                //This is done on the external message pool
                serialisedObjectRestorer.remove(key);
            });
    }

    //Log corruption of the replication stream for the partition
    private static void handleStreamCorruption(
        ReplicationSession session,
        int partition,
        Throwable e) {
        LOG.error(
            "CLUSTERING_TOPIC_REPLICATION_STREAM_CORRUPT",
            session,
            partition,
            e);
    }

    //Generate handler for result from async operation
    private static BiConsumer<Object, Throwable> handleAsyncResult(int partition, ReplicationSession session) {
        // Success results are ignored. Failures are logged with the session and partition and are
        // not propagated further.
        return (r, e) -> {
            if (e != null) {
                LOG.error(
                    "CLUSTERING_TOPIC_REPLICATION_STREAM_FAILED",
                    session,
                    partition,
                    e);
            }
        };
    }

    /**
     * Encapsulation of mapping from data node topic ID to local topic.
     */
    @NotThreadSafe
    private final class RemoteTopicIds {

        @InboundThreadOnly
        private final IntObjectMap<UniversalTopic> idToTopic = HPPCFactory.createIntObjectMap();

        @InboundThreadOnly
        private final ObjectIntMap<UniversalTopic> topicToId = HPPCFactory.createObjectIntMap();

        /**
         * The two maps mirror each other: idToTopic routes incoming ids, and topicToId recovers a
         * topic's id when it is rebuilt.
         */
        UniversalTopic put(int remoteTopicId, UniversalTopic topic) {
            UniversalTopic existing = idToTopic.put(remoteTopicId, topic);
            topicToId.put(topic, remoteTopicId);
            return existing;
        }

        int remove(UniversalTopic topic) {
            final int removed = topicToId.remove(topic);
            idToTopic.remove(removed);
            return removed;
        }

        UniversalTopic remove(int remoteTopicId) {
            final UniversalTopic removed = idToTopic.remove(remoteTopicId);
            topicToId.remove(removed);
            return removed;
        }

        UniversalTopic get(int remoteTopicId) {
            return idToTopic.get(remoteTopicId);
        }

        boolean contains(UniversalTopic topic) {
            return topicToId.containsKey(topic);
        }

        /**
         * Entries whose topic path maps to the partition are removed from both maps, keeping them
         * in step.
         */
        void discardTopicsForPartition(int partition) {
            idToTopic.removeAll(
                (id, value) -> {
                    UniversalTopic t = value;
                    if (toPartitionId(t) == partition) {
                        topicToId.remove(t);
                        return true;
                    }
                    return false;
                });
        }
    }
}
