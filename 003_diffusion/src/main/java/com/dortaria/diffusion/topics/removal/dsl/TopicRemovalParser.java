package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory.Policy;

/**
 * Parse a string to produce a topic removal policy.
 *
 * @param <P> A policy
 */
public interface TopicRemovalParser<P extends Policy> {

    /**
     * Parse the remove policy.
     */
    P parse(String inputString) throws TopicRemovalPolicyParseException;
}
