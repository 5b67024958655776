package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.collectors.RemoteServerMetricsImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;

import net.jcip.annotations.Immutable;

/**
 * Creates the topic managers of remote servers, each with its own topics and
 * metrics.
 */
@Immutable
public final class RemoteServerTopicManagerFactoryImpl implements RemoteServerTopicManagerFactory {

    private final TopicFactory topicFactory;
    private final RemoteTopicServices remoteTopicServices;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final TopicContext topicContext;
    private final TopicRemovalContext topicRemovalContext;
    private final ReadinessConditions readinessConditions;
    private final ServerThreadPools serverThreadPools;
    private final TopicIdGenerator topicIdGenerator;
    private final TopicViewStore topicViewStore;
    private final DiffusionMetricRegistry metricRegistry;
    private final ManagementService managementService;

    /**
     * Constructor.
     *
     * @param topicFactory creates topics
     * @param remoteTopicServices adds and removes remote topics
     * @param topicSelectorParser parses selectors
     * @param topicContext the topic context
     * @param topicRemovalContext the topic removal context
     * @param readinessConditions the readiness conditions of the server
     * @param serverThreadPools the thread pools
     * @param topicIdGenerator generates topic identifiers
     * @param topicViewStore the topic views
     * @param metricRegistry registers the metrics of each remote server
     * @param managementService exposes the metrics of each remote server
     */
    public RemoteServerTopicManagerFactoryImpl(
        TopicFactory topicFactory,
        RemoteTopicServices remoteTopicServices,
        ServerTopicSelectorParser topicSelectorParser,
        TopicContext topicContext,
        TopicRemovalContext topicRemovalContext,
        ReadinessConditions readinessConditions,
        ServerThreadPools serverThreadPools,
        TopicIdGenerator topicIdGenerator,
        TopicViewStore topicViewStore,
        DiffusionMetricRegistry metricRegistry,
        ManagementService managementService) {
        this.topicFactory = topicFactory;
        this.remoteTopicServices = remoteTopicServices;
        this.topicSelectorParser = topicSelectorParser;
        this.topicContext = topicContext;
        this.topicRemovalContext = topicRemovalContext;
        this.readinessConditions = readinessConditions;
        this.serverThreadPools = serverThreadPools;
        this.topicIdGenerator = topicIdGenerator;
        this.topicViewStore = topicViewStore;
        this.metricRegistry = metricRegistry;
        this.managementService = managementService;
    }

    @Override
    public RemoteServerTopicManager createRemoteServerTopicManager(String serverName) {
        return new RemoteServerTopicManagerImpl(
            serverName,
            topicFactory,
            remoteTopicServices,
            topicSelectorParser,
            topicContext,
            topicRemovalContext,
            readinessConditions,
            serverThreadPools,
            new RemoteTopicsImpl(),
            topicIdGenerator,
            topicViewStore,
            new RemoteServerMetricsImpl(serverName, metricRegistry, managementService));
    }
}
