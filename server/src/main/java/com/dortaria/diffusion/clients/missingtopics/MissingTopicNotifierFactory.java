package com.dortaria.diffusion.clients.missingtopics;

/**
 * MissingTopicNotifierFactory.
 */
public interface MissingTopicNotifierFactory {
}
