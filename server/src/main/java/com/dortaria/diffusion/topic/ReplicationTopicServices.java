package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Topic services for the replication implementation.
 *
 */
public interface ReplicationTopicServices extends TopicServices {
  /**
   * Remove the owned replicated topics that match the specified selector.
   *
   * @return The number of removed topics.
   */
  CompletionStage<Pair<Integer, Integer>> removeOwnedReplicatedTopics(
      InternalTopicSelector topicSelector);

  /**
   * Remove the specified replicated topic.
   *
   * @param topicPath the path of the topic to remove.
   *
   * @return a completion stage which completes with {@code true} if the topic
   * was removed; or {@code false} otherwise.
   */
  CompletionStage<Boolean> removeOwnedReplicatedTopic(String topicPath);

  /**
   * Handle the start of partition recovery.
   *
   * @param gen the {@link PartitionGeneration}
   *
   * @return the {@link List} of {@link UniversalTopic} in the partition owned by
   * the server
   *
   * @throws NotPartitionOwnerException
   */
  List<UniversalTopic> onPartitionRecoveryStarted(PartitionGeneration gen) throws NotPartitionOwnerException;

  /**
   * Handle the completion of partition recovery.
   *
   * @param gen the {@link PartitionGeneration}
   * @param purgedTopics the {@link List} of {@link UniversalTopic} purged from the partition
   * recovered from the log
   */
  PartitionGeneration onPartitionRecoveryComplete(PartitionGeneration gen, List<UniversalTopic> purgedTopics)
      throws NotPartitionOwnerException;
}
