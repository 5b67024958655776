package com.dortaria.diffusion.topics.update.update.stream;

import net.jcip.annotations.Immutable;

/**
 * Identifies an update stream: the topic, the stream instance, and for a topic replicated in a cluster the partition
 * and partition generation in which the stream was created.
 */
@Immutable
public final class UpdateStreamId {

    private static final int NOT_CLUSTERED = -1;

    private final int theTopicId;
    private final int theInstanceId;
    private final int thePartitionId;
    private final int theGenerationId;

    /**
     * Constructor for a stream to a topic that is not replicated.
     *
     * @param topicId the topic id
     * @param instanceId the stream instance id
     */
    public UpdateStreamId(int topicId, int instanceId) {
        this(topicId, instanceId, NOT_CLUSTERED, NOT_CLUSTERED);
    }

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param instanceId the stream instance id
     * @param partitionId the partition id, or -1 if the topic is not replicated
     * @param generationId the partition generation, or -1 if the topic is not replicated
     */
    public UpdateStreamId(int topicId, int instanceId, int partitionId, int generationId) {
        theTopicId = topicId;
        theInstanceId = instanceId;
        thePartitionId = partitionId;
        theGenerationId = generationId;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the stream instance id
     */
    public int getInstanceId() {
        return theInstanceId;
    }

    /**
     * @return the partition id, or -1 if the topic is not replicated
     */
    public int getPartitionId() {
        return thePartitionId;
    }

    /**
     * @return the partition generation, or -1 if the topic is not replicated
     */
    public int getGenerationId() {
        return theGenerationId;
    }

    /**
     * @return whether the stream is to a topic replicated in a cluster
     */
    public boolean isClustered() {
        return thePartitionId != NOT_CLUSTERED;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UpdateStreamId)) {
            return false;
        }
        final UpdateStreamId other = (UpdateStreamId) obj;
        return theTopicId == other.theTopicId &&
            theInstanceId == other.theInstanceId &&
            thePartitionId == other.thePartitionId &&
            theGenerationId == other.theGenerationId;
    }

    @Override
    public int hashCode() {
        return ((theTopicId * 31 + theInstanceId) * 31 + thePartitionId) * 31 + theGenerationId;
    }

    @Override
    public String toString() {
        return "UpdateStreamId[" + theTopicId + ", " + theInstanceId + ", " + thePartitionId + ", " +
            theGenerationId + "]";
    }
}
