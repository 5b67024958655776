package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Set of operations required for remote topics.
 */
public interface RemoteTopicServices {

    /**
     * Get the topic removal details for a remote topic
     */
    TopicRemovalDetails getTopicRemovalDetails(
        String path,
        Map<String, String> properties,
        RemoteTopicOrigin origin)
        throws TopicAddSpecificationException;

    /**
     * Tell the service that a remote topic has been added
     */
    void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails removalDetails);

    /**
     * Tell the service that a remote topic might be used by a view.
     *
     * @param topic The remote topic
     * @param view The view
     * @param stillValid a supplier to indicate that the view is still valid
     *
     * @return {@code false} if the topic could not be monitored for the view
     */
    boolean monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view, BooleanSupplier stillValid);

    /**
     * Tell the service that some remote topics have been removed
     *
     * @param topics The removed topics
     */
    void removeRemoteTopics(List<RemoteTopic> topics);

    /**
     * Tell the service that a remote topic has been removed
     *
     * @param topic The removed topic
     */
    void removeRemoteTopic(RemoteTopic topic);
}
