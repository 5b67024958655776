package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * Topic removal manager for a server that replicates topics in a cluster. The removal conditions of a topic created
 * on this server are also checked with the cluster peers, which may have sessions subscribed to it.
 */
@ThreadSafe
public final class ReplicationTopicRemovalManagerImpl extends TopicRemovalManagerImpl {

    private volatile ClusterTopicRemovalChecks theClusterChecks;

    /**
     * Constructor.
     *
     * @param topicSelectorParser topic selector parser
     * @param sessionIndex session index
     * @param serverThreadPools server thread pools
     * @param downstreamChecks topic removal downstream checks
     * @param sessionCounts session counts
     */
    public ReplicationTopicRemovalManagerImpl(
        ServerTopicSelectorParser topicSelectorParser,
        SessionIndex sessionIndex,
        ServerThreadPools serverThreadPools,
        TopicRemovalDownstreamChecks downstreamChecks,
        SessionCounts sessionCounts) {
        super(topicSelectorParser, sessionIndex, serverThreadPools, downstreamChecks, sessionCounts);
    }

    /**
     * Set the checks made with the cluster peers.
     *
     * @param clusterChecks the cluster checks
     */
    public void setTopicRemovalChecks(ClusterTopicRemovalChecks clusterChecks) {
        theClusterChecks = clusterChecks;
    }

    @Override
    protected TopicMonitor createTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy policy,
        List<SessionsMonitor> sessionsMonitors,
        RemoteTopicOrigin remoteTopicOrigin) {

        if (remoteTopicOrigin == null && policy.getCondition().needsRemoteMonitoring()) {
            return new ClusterTopicMonitor(topic, policy.getCondition(), sessionsMonitors, policy.getSelector());
        }
        return super.createTopicMonitor(topic, policy, sessionsMonitors, remoteTopicOrigin);
    }

    /**
     * Monitor whose remote checks include the cluster peers as well as the downstream servers.
     */
    @ThreadSafe
    private final class ClusterTopicMonitor extends RemovalWithRemoteChecksTopicMonitor {

        ClusterTopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy.Condition condition,
            List<SessionsMonitor> sessionsMonitors,
            InternalTopicSelector removeSelector) {
            super(topic, condition, sessionsMonitors, removeSelector);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected CompletableFuture<TopicRemovalStateResponse> remoteChecks(
            BasicTopic topic,
            Predicate<ServerMultiplexer> hasUnknownDownstreamState) {

            final ClusterTopicRemovalChecks clusterChecks = theClusterChecks;
            final CompletableFuture<TopicRemovalStateResponse> downstream =
                super.remoteChecks(topic, hasUnknownDownstreamState);
            if (clusterChecks == null) {
                return downstream;
            }
            return TopicRemovalStateResponse.combineResponses(new CompletableFuture[] {
                downstream,
                clusterChecks.queryRemovalState(topic.getPath()),
            });
        }
    }
}
