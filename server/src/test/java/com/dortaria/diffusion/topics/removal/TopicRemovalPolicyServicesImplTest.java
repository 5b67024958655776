/*
 * Parses one removal policy text for two topic paths through services that share a cache, and
 * checks that "remove branch" resolves against each topic: the same text gives ?a// for a and ?b//
 * for b.
 */
package com.dortaria.diffusion.topics.removal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import org.junit.jupiter.api.Test;

/**
 * Parsing of removal policies through {@link TopicRemovalPolicyServicesImpl} and its cache.
 */
class TopicRemovalPolicyServicesImplTest {

    @Test
    void branchPolicySelectsEachTopicsOwnBranch() throws Exception {
        final TopicRemovalPolicyServicesImpl services = new TopicRemovalPolicyServicesImpl(
            new ServerTopicSelectorParserImpl(), null, new SimpleCache<>());
        final String policy = "when time after 1000 remove branch";

        assertEquals("?a//", services.parsePolicy("a", policy).getSelector().getExpression());
        assertEquals("?b//", services.parsePolicy("b", policy).getSelector().getExpression());
    }
}
