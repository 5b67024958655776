/*
 * Handles an MQTT publish request sent to the partition owner. It maps the topic name to a
 * partition and applies the publish through the MQTT update services only if this server owns that
 * partition; otherwise the stage fails with a ClusterRepartitionException. The returned stage
 * carries no value and only signals completion or failure.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.mqtt.MQTTMalformedPacketException;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} present to receive {@link MQTTPublishRequest},
 * to be called at the appropriate partition owner.
 *
 */
public final class ForwardedMQTTPublishService implements Service<MQTTPublishRequest, Void, Object> {
  private final PartitionOwners partitionOwners;
  private final TopicPartitioning partitioning;
  private final MQTTTopicUpdateServices updateServices;

  /**
   * Constructor.
   *
   * @param partitionOwners the {@link PartitionOwners}
   * @param partitioning the {@link TopicPartitioning}
   * @param updateServices the {@link MQTTTopicUpdateServices}
   */
  public ForwardedMQTTPublishService(
      PartitionOwners partitionOwners,
      TopicPartitioning partitioning,
      MQTTTopicUpdateServices updateServices) {
    this.partitionOwners = partitionOwners;
    this.partitioning = partitioning;
    this.updateServices = updateServices;
  }

  @Override
  public CompletionStage<Void> onRequest(Object session, MQTTPublishRequest command) {
    String topicName = command.getTopicName();
    // The owned flag comes from forPartition for the partition id of this topic name. When it is
    // false the stage fails without touching the topic, and when it is true the update result is
    // replaced by null.
    return partitionOwners.forPartition(
        partitioning.pathToPartitionId(topicName),
        (partitionGeneration, owned) ->
          !owned
          ? CompletableFutures.failedFuture(
              new ClusterRepartitionException("MQTT publish failed because cluster was repartitioning"))
          : updateServices.applyMQTTPublish(
              topicName,
              toMQTTPayloadFormat(command.getPayloadFormat()),
              command.getPayload())
          .thenApply(x -> null));

  }
  /**
   * Converts the wire byte to a payload format. A byte that fromByte rejects is rethrown as an
   * AssertionError, so the lambda need not handle the checked exception.
   */
  private static MQTTPayloadFormat toMQTTPayloadFormat(byte b) {
    try {
      return MQTTPayloadFormat.fromByte(b);
    }
    catch (MQTTMalformedPacketException e) {
      throw new AssertionError(e);
    }
  }
}
