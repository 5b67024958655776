package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link TopicMetricCollectorServices} whose collectors are replicated across
 * the cluster.
 */
@ThreadSafe
public final class ReplicationTopicMetricCollectorServicesImpl
        extends AbstractCollectorReplicationServices<Metrics.TopicMetricCollector, TopicMetricCollectorMatcher,
            InternalTopicSelector, IllegalArgumentException, Void>
        implements TopicMetricCollectorServices {

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicSelectorParser the topic selector parser
     * @param metricRegistry the metric registry
     * @param management the management service
     * @param collectorIndex the index of the collectors
     * @param partitionServiceRouter routes changes to the owner of partition 0
     * @param multiplexerManager the multiplexer manager
     * @param replicationLogger the replication log
     * @param serialiser the serialiser of the collectors
     * @param fileStore the local store of the collectors
     */
    public ReplicationTopicMetricCollectorServicesImpl(
        TopicTree topicTree,
        ServerTopicSelectorParser topicSelectorParser,
        DiffusionMetricRegistry metricRegistry,
        ManagementService management,
        TopicMetricCollectorIndex collectorIndex,
        Partition0ServiceRouter partitionServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        TopicMetricCollectorPersistenceSerialiser serialiser,
        TopicMetricCollectorFileStore fileStore) {
        super(
            new TopicMetricCollectorMatcherImpl(
                topicTree,
                topicSelectorParser,
                metricRegistry,
                management,
                fileStore,
                collectorIndex),
            fileStore,
            serialiser,
            partitionServiceRouter,
            multiplexerManager,
            replicationLogger,
            CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
            CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
            SerialisedKey.Type.TOPIC_METRIC_COLLECTOR,
            null);
    }

    /**
     * An invalid topic selector fails the put with the parse exception.
     */
    @Override
    protected CompletableFuture<Void> handleParseError(ParseResult<InternalTopicSelector, IllegalArgumentException> error) {
        return CompletableFuture.failedFuture(error.getError());
    }
}
