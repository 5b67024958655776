package com.dortaria.diffusion.servers.routing;

/**
 * TopicRoutingProvider.
 */
public interface TopicRoutingProvider {
}
