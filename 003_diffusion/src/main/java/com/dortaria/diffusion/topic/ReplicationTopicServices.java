package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Topic tree services exposed to topic replication components.
 */
public interface ReplicationTopicServices extends TopicServices {
    /**
     * Removes the owned replicated topics matching a selector.
     */
    CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(final InternalTopicSelector topicSelectorImpl);

    /**
     * Removes an owned replicated topic.
     */
    CompletionStage<Boolean> removeOwnedReplicatedTopic(final String topicPath);

    /**
     * Called on start of recovery for a replication partition from the partition owner.
     *
     * @param partitionGeneration the partition generation
     *
     * @return the topics to replicate
     * @throws NotPartitionOwnerException if the topics could not be returned
     */
    List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration partitionGeneration) throws NotPartitionOwnerException;

    /**
     * Called on completion of recovery for a replication partition from the partition owner.
     *
     * @param partitionGeneration the partition generation
     * @param topics the topics to add
     *
     * @return the partition generation
     * @throws NotPartitionOwnerException if not the partition owner
     * @throws TopicAddException if a topic could not be added
     */
    PartitionGeneration onPartitionRecoveryComplete(
            PartitionGeneration partitionGeneration,
            List<UniversalTopic> topics) throws NotPartitionOwnerException, TopicAddException;
}
