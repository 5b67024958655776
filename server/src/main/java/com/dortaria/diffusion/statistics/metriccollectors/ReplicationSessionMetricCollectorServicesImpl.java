/*
 * Binds SessionMetricCollectorMatcherImpl to the generic collector replication base class for
 * session metric collectors. The public constructor builds the matcher from the server metrics,
 * notifiers, session index, registry and management service. The other constructor takes a
 * ready-made matcher. The base class also receives the put and remove service identifiers, the
 * serialised key type and ErrorReportList.SUCCESS as the value for success. Parse failures are
 * answered with their error list, and hasCollector is answered by the matcher.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ReplicationSessionMetricCollectorServices}.
 *
 */
@ThreadSafe
public final class ReplicationSessionMetricCollectorServicesImpl
        extends AbstractCollectorReplicationServices<Metrics.SessionMetricCollector, SessionMetricCollectorMatcher,
                                Query<SessionProperties>, ErrorReportList, ErrorReportList> implements ReplicationSessionMetricCollectorServices {

    /**
     * Create replication services.
     *  @param serverSessionMetrics server {@link SessionMetrics}.
     * @param notifiers an event notifier to receive session changes
     * @param sessionIndex used to parse filters
     * @param metricRegistry metric registry to add metrics to
     * @param management management service
     * @param partitionServiceRouter partition 0 service router
     * @param multiplexerManager multiplexer manager
     * @param replicationLogger replication logger
     * @param serialiser SessionMetricCollector serialiser
     * @param fileStore SessionMetricCollector file store
     */
    public ReplicationSessionMetricCollectorServicesImpl(
        SessionMetrics serverSessionMetrics,
        SessionEventNotifiers notifiers,
        SessionIndex sessionIndex,
        DiffusionMetricRegistry metricRegistry,
        ManagementService management,
        Partition0ServiceRouter partitionServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        SessionMetricCollectorPersistenceSerialiser serialiser,
        SessionMetricCollectorFileStore fileStore) {
        // The same fileStore goes to both the matcher and the base class.
        this(
            partitionServiceRouter,
            multiplexerManager,
            replicationLogger,
            serialiser,
            fileStore,
            new SessionMetricCollectorMatcherImpl(
                serverSessionMetrics,
                notifiers,
                sessionIndex,
                metricRegistry,
                management,
                fileStore));
    }

    /**
     * This constructor takes any SessionMetricCollectorMatcher, so a matcher other than
     * SessionMetricCollectorMatcherImpl can be passed in.
     */
    ReplicationSessionMetricCollectorServicesImpl(
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        SessionMetricCollectorPersistenceSerialiser serialiser,
        SessionMetricCollectorFileStore fileStore,
        SessionMetricCollectorMatcher matcher) {

        // The base class gets the routing, multiplexer and replication logger, together with the
        // service identifiers and key type, which mark these commands and records as session
        // metric collector ones.
        super(
            matcher,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            CommonServices.PUT_SESSION_METRIC_COLLECTOR,
            CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
            SerialisedKey.Type.SESSION_METRIC_COLLECTOR,
            ErrorReportList.SUCCESS);
    }

    @Override
    protected CompletableFuture<ErrorReportList> handleParseError(
        ParseResult<Query<SessionProperties>, ErrorReportList> parseResult) {
        // A filter that fails to parse gives a completed, not failed, future that carries the
        // parser's error list.
        return CompletableFuture.completedFuture(parseResult.getError());
    }

    @Override
    public boolean hasCollector(String name) {
        // Asks the matcher, which checks its in-memory collectors, not the file store.
        return getDelegate().hasCollector(name);
    }
}
