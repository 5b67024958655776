package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

/**
 * Routes replicated topic state and events received on an inbound replication stream to the local server node.
 */
public interface ReplicationStreamRouting {

    /**
     * @param replicationSession the details of the temporary session for routing
     * @param partitionEvent     the partition event
     */
    void onPartitionEvent(ReplicationSession replicationSession, PartitionEvent partitionEvent);

    /**
     * @param replicationSession the details of the temporary session for routing
     * @param topicId            The topic to be added
     * @param path               the path for the topic
     * @param specification      the specification for the topic
     * @param initialValue       the value of the topic, or null if it has none
     */
    void onTopicAdded(ReplicationSession replicationSession, int topicId, String path, TopicSpecification
        specification, IBytes initialValue);

    /**
     * Indicates that a topic has been removed.
     *
     * @param replicationSession the details of the temporary session for routing
     * @param topicId            the topic to be removed.
     */
    void onTopicRemoved(ReplicationSession replicationSession, int topicId);

    /**
     * This allows a message to be routed.
     *
     * @param replicationSession the details of the temporary session for routing
     * @param message            the message that is to be routed to this node.
     */
    void onTopicMessage(ReplicationSession replicationSession, ClientTopicMessage message);

    /**
     * Indicates an object stored within the distributed cache has been updated at the source.
     *
     * @param replicationSession the details of the temporary session for routing
     * @param object             the serialised object that needs to be updated on the target server
     */
    void onSerialisedObject(ReplicationSession replicationSession, SerialisedObject object);

    /**
     * Indicates that a serialised object has been removed from the distributed store.
     *
     * @param replicationSession the details of the temporary session for routing
     * @param object             the key of the serialised object.
     */
    void onRemoveSerialisedObject(ReplicationSession replicationSession, SerialisedKey object);
}
