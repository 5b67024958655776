package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Creates topics of the kind their specifications describe.
 */
public interface TopicFactory {

    /**
     * @param topicId the topic identifier
     * @param path the topic path
     * @param initialState the initial state
     * @param isReplicated whether the topic is replicated across the cluster
     * @param specification the specification
     * @param removalMonitor watches the topic's removal policy
     * @return the topic
     * @throws TopicAddSpecificationException if the specification is invalid
     */
    UniversalTopic newTopic(
        int topicId,
        String path,
        TopicState initialState,
        boolean isReplicated,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor) throws TopicAddSpecificationException;

    /**
     * Creates a topic holding a value that has not been published.
     *
     * @param topicId the topic identifier
     * @param path the topic path
     * @param initialState the initial state
     * @param isReplicated whether the topic is replicated across the cluster
     * @param specification the specification
     * @param removalMonitor watches the topic's removal policy
     * @param value the serialised initial value
     * @return the topic
     * @throws TopicAddSpecificationException if the specification is invalid
     */
    UniversalTopic newTopicWithUnpublishedValue(
        int topicId,
        String path,
        TopicState initialState,
        boolean isReplicated,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor,
        IBytes value) throws TopicAddSpecificationException;

    /**
     * Creates a topic that a topic view derives from a source topic.
     *
     * @param topicId the topic identifier
     * @param path the topic path
     * @param matchedTopic the source topic that the view matched
     * @param initialState the initial state
     * @param specification the specification
     * @param topicView the topic view
     * @return the topic
     * @throws TopicAddSpecificationException if the specification is invalid
     */
    ReferenceTopic newReferenceTopic(
        int topicId,
        String path,
        ReferenceSource matchedTopic,
        TopicState initialState,
        TopicSpecification specification,
        TopicViewModel topicView) throws TopicAddSpecificationException;

    /**
     * Creates a topic that mirrors a topic of a remote server.
     *
     * @param topicId the topic identifier
     * @param path the topic path
     * @param specification the specification
     * @param removalMonitor watches the topic's removal policy
     * @param remoteServerContext the connection to the remote server
     * @return the topic
     * @throws TopicAddSpecificationException if the specification is invalid
     */
    RemoteTopic newRemoteTopic(
        int topicId,
        String path,
        TopicSpecification specification,
        TopicRemovalMonitor removalMonitor,
        RemoteServerContext remoteServerContext) throws TopicAddSpecificationException;
}
