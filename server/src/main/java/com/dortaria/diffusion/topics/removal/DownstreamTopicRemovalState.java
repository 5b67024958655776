package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;

import java.util.function.Predicate;

/**
 * The result of a precheck of the downstream removal state of a topic. As a predicate, it selects the multiplexers
 * whose downstream state is unknown and must be queried.
 */
public interface DownstreamTopicRemovalState extends Predicate<ServerMultiplexer> {

    /**
     * @return whether some multiplexer already knows that the removal conditions are not satisfied
     */
    boolean isUnsatisfied();
}
