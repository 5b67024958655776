package com.dortaria.diffusion.client.topics;

/**
 * Parses topic selector expressions, for clients of the API.
 */
public interface TopicSelectors {
}
