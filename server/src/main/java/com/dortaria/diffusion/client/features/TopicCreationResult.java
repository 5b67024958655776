package com.dortaria.diffusion.client.features;

/**
 * Whether adding a topic created it or found it there already.
 */
public enum TopicCreationResult {
    /** The topic was created. */
    CREATED,
    /** A topic with the same specification was there already. */
    EXISTS
}
