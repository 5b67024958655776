package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

/**
 * Services for the REMOVAL property of topic specifications.
 */
public interface TopicRemovalPolicyServices {

    /**
     * Prepare a specification for a topic added by a session, resolving the parts of its REMOVAL property that refer
     * to the session.
     *
     * @param topicPath the topic path
     * @param specification the specification
     * @param sessionId the session adding the topic
     * @return the specification to use
     * @throws TopicAddSpecificationException if the REMOVAL property is not valid
     */
    TopicSpecification prepareSpecification(String topicPath, TopicSpecification specification, SessionId sessionId)
        throws TopicAddSpecificationException;

    /**
     * Parse a removal policy.
     *
     * @param topicPath the topic path
     * @param policyDsl the REMOVAL property value
     * @return the policy
     * @throws TopicAddSpecificationException if the policy is not valid
     */
    TopicRemovalPolicy parsePolicy(String topicPath, String policyDsl) throws TopicAddSpecificationException;

    /**
     * Create the monitor that tracks the subscription and update conditions of a policy for a topic.
     *
     * @param policy the policy
     * @return the monitor
     */
    TopicRemovalMonitor createTopicRemovalMonitor(TopicRemovalPolicy policy);
}
