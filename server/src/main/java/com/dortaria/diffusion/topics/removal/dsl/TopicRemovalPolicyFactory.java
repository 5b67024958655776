package com.dortaria.diffusion.topics.removal.dsl;

/**
 * Build topic removal policies.
 *
 * @param <P> The type of policy
 * @param <C> The type of policy condition
 */
public interface TopicRemovalPolicyFactory<P extends TopicRemovalPolicyFactory.Policy, C extends TopicRemovalPolicyFactory.PolicyCondition> {

    /**
     * Marker interface.
     */
    interface Policy {
    }

    /**
     * Marker interface.
     */
    interface PolicyCondition {
    }

    /**
     * Construct a remove policy.
     *
     * @param removeSelector An optional selector to apply to the condition
     */
    P policy(C condition, String removeSelector) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a time after condition.
     */
    C timeAfter(long amount) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a time after condition.
     */
    C timeAfter(String timeString) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a subscriptions less-than value for period after a period.
     */
    C subscriptionsLessThan(int subscriptions, boolean local, int forPeriod, int afterPeriod) throws
        TopicRemovalPolicyFactoryException;

    /**
     * Construct a no updates for period after a period.
     */
    C noUpdates(int forPeriod, int afterPeriod) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a no session has for a period and after a period.
     */
    C noSessionHas(String sessionCriteria, boolean local, int forPeriod, int afterPeriod) throws
        TopicRemovalPolicyFactoryException;

    /**
     * Construct a logically ANDed policy.
     */
    C and(C left, C right) throws TopicRemovalPolicyFactoryException;

    /**
     * Construct a logically ORed policy.
     */
    C or(C left, C right) throws TopicRemovalPolicyFactoryException;
}
