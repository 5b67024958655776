package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Handler for topic replication-related cluster services.
 */
@Immutable
public final class TopicReplicationClusterServiceRouter extends AbstractClusterServiceRouter {

    /**
     * Create a handler for topic replication-related cluster services.
     *
     * @param replicationPaths the replication paths interface
     * @param routingHandlerDispatcher the dispatcher to use if lookups succeed.
     * @param serialisers the serialisation context
     */
    public TopicReplicationClusterServiceRouter(
            ReplicationPaths replicationPaths,
            RoutingHandlerDispatcher routingHandlerDispatcher,
            SerialisationContext serialisers) {
        // Handlers are built in a static method because the super call must come first in the
        // constructor.
        super(handlers(replicationPaths, routingHandlerDispatcher, serialisers), routingHandlerDispatcher);
    }

    /**
     * Build the request routing handlers for each service.
     *
     * @param replicationPaths the replication paths interface
     * @param routingHandlerDispatcher the dispatcher to use if lookups succeed.
     * @param serialisers the serialisation context
     * @return the routing handler for each service
     */
    private static Map<ServiceDefinition<?, ?>, ServiceRouter> handlers(
            ReplicationPaths replicationPaths,
            RoutingHandlerDispatcher routingHandlerDispatcher,
            SerialisationContext serialisers) {
        // Keyed by ServiceDefinition, so lookups rely on its equals and hashCode. Putting a
        // service twice keeps only the last router.
        final Map<ServiceDefinition<?, ?>, ServiceRouter> handlers = new HashMap<>();

        // Path-based strategy
        final RouteToPathOwner pathRouter = new RouteToPathOwner(
                routingHandlerDispatcher,
                replicationPaths,
                serialisers.getInstance(StringSerialiser.class));
        // All of these services share one RouteToPathOwner built with the replication paths and
        // the string serialiser. CREATE_UPDATE_STREAM is routed here by path.
        handlers.put(CommonServices.TOPIC_ADD, pathRouter);
        handlers.put(CommonServices.TIME_SERIES_APPEND, pathRouter);
        handlers.put(CommonServices.TIME_SERIES_EDIT, pathRouter);
        handlers.put(CommonServices.SET_TOPIC, pathRouter);
        handlers.put(CommonServices.ADD_AND_SET_TOPIC, pathRouter);
        handlers.put(CommonServices.CREATE_UPDATE_STREAM, pathRouter);
        handlers.put(CommonServices.STREAM_ADD_TOPIC, pathRouter);
        handlers.put(CommonServices.STREAM_ADD_AND_SET_TOPIC, pathRouter);
        handlers.put(CommonServices.APPLY_JSON_PATCH, pathRouter);
        handlers.put(CommonServices.TIME_SERIES_TIMESTAMP_APPEND, pathRouter);
        handlers.put(CommonServices.CREATE_UPDATE_STREAM_AND_SET, pathRouter);

        // Update stream ID strategy
        final RouteToUpdateStreamId updateStreamIdRouter =
                new RouteToUpdateStreamId(
                        routingHandlerDispatcher,
                        serialisers.getInstance(UpdateStreamIdSerialiser.class));

        // These services share one router built with UpdateStreamIdSerialiser. Unlike creation of
        // an update stream, they route by stream id rather than by path.
        handlers.put(CommonServices.CHECK_UPDATE_STREAM, updateStreamIdRouter);
        handlers.put(CommonServices.STREAM_SET_TOPIC, updateStreamIdRouter);
        handlers.put(CommonServices.STREAM_APPLY_DELTA, updateStreamIdRouter);

        return handlers;
    }

}
