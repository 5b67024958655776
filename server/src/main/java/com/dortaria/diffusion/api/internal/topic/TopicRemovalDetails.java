package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

import net.jcip.annotations.Immutable;

/**
 * The removal policy of a topic being added, with what it needs to monitor the topic. A topic
 * without a removal policy has details with no policy, which monitor and register nothing.
 */
@Immutable
public final class TopicRemovalDetails {

    private final TopicRemovalPolicyServices policyServices;

    private final TopicRemovalPolicy policy;

    private final RemoteTopicOrigin remoteTopicOrigin;

    /**
     * Constructor.
     *
     * @param policyServices the services that create monitors; may be null if the policy is null
     * @param policy the removal policy, or null for none
     * @param remoteTopicOrigin the server the topic was copied from, or null for a local topic
     */
    public TopicRemovalDetails(
        TopicRemovalPolicyServices policyServices,
        TopicRemovalPolicy policy,
        RemoteTopicOrigin remoteTopicOrigin) {
        this.policyServices = policyServices;
        this.policy = policy;
        this.remoteTopicOrigin = remoteTopicOrigin;
    }

    /**
     * @return a new monitor for the topic, or the null monitor if there is no policy
     */
    public TopicRemovalMonitor createMonitor() {
        return policy == null ?
            TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR :
            policyServices.createTopicRemovalMonitor(policy);
    }

    /**
     * Registers the topic with the removal manager, if there is a policy.
     *
     * @param removalManager the removal manager
     * @param topic the added topic
     */
    public void addToRemovalManager(TopicRemovalManager removalManager, BasicTopic topic) {
        if (policy != null) {
            removalManager.topicAdded(topic, policy, remoteTopicOrigin);
        }
    }
}
