package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * A {@link TopicInfo} with server-side information.
 */
public interface BasicTopic extends TopicInfo {

    /**
     * @return the local topic Id.
     */
    int getTopicId();

    /**
     * @return the topic specification.
     */
    InternalTopicSpecification<?> getTopicSpecification();

    /**
     * @return the local topic state.
     */
    TopicState getTopicState();

    /**
     * @return {@code true} if this is a replicated topic.
     */
    boolean isReplicated();

    /**
     * @return {@code true} if this is a persistent topic.
     */
    boolean isPersistent();

    /**
     * @return the {@link TopicRemovalMonitor} or {@code null} if one is not available.
     */
    TopicRemovalMonitor getTopicRemovalMonitor();

    /**
     * @return an object on which internal operations will be synchronized
     */
    default Object lock() {
        // By default the topic itself is the monitor. Internal operations should synchronize on
        // lock() and not on the topic directly, since an implementation may return a different or
        // shared object.
        return this;
    }

    /**
     * Whether the principal is allowed to update the topic.
     *
     * @param principal the principal
     * @return {@code true} if the current principal is allowed to update the topic
     */
    boolean isPrincipalAuthorised(AuthenticatedPrincipal principal);

}
