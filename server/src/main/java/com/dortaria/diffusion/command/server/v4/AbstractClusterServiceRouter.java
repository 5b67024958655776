/*
 * Chooses, per service ID, how a command is routed in a cluster. Each constructor turns a map of
 * service definitions to routers into an array indexed by ID. The common handlers send a set of
 * shared-configuration services to the owner of partition 0. routeRequest looks up the array by
 * service ID. When no router is registered it falls back to LocalServiceRouter, which decodes the
 * request and runs it on this node.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.server.dispatch.RoutingHandlerDispatcher;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Routes commands to their target in a cluster. Each service may have its own
 * {@link ServiceRouter}, indexed by service id; services without one are
 * handled locally.
 */
@Immutable
abstract class AbstractClusterServiceRouter extends LocalServiceRouter {

    /**
     * Indexed by ServiceDefinition.getID(); a null slot means the service has no router and is
     * handled locally. The array is built in the constructor and not changed afterwards.
     */
    private final ServiceRouter[] serviceHandlers;

    AbstractClusterServiceRouter(RoutingHandlerDispatcher routingHandlerDispatcher) {
        this.serviceHandlers = convertHandlersToArray(commonHandlers(routingHandlerDispatcher));
    }

    AbstractClusterServiceRouter(
        Map<ServiceDefinition<?, ?>, ServiceRouter> handlers,
        RoutingHandlerDispatcher routingHandlerDispatcher) {
        // The supplied map is copied so the caller's map is left unchanged. putAll runs after the
        // copy, so a common handler replaces any router the caller supplied for the same
        // definition.
        Map<ServiceDefinition<?, ?>, ServiceRouter> allHandlers = new HashMap<>(handlers);
        allHandlers.putAll(commonHandlers(routingHandlerDispatcher));
        this.serviceHandlers = convertHandlersToArray(allHandlers);
    }

    private static ServiceRouter[] convertHandlersToArray(Map<ServiceDefinition<?, ?>, ServiceRouter> handlers) {
        // The array length is the largest ID plus one. For example, IDs 3 and 7 give length 8,
        // with slots 0 to 2 and 4 to 6 left null. An empty map gives -1 and so length 0, which
        // sends every request to the local fallback. If two definitions share an ID, whichever the
        // HashMap visits last keeps the slot.
        int largestId = handlers.keySet().stream().mapToInt(ServiceDefinition::getID).max().orElse(-1);
        ServiceRouter[] serviceRoutingHandlers = new ServiceRouter[largestId + 1];
        handlers.forEach((serviceDefinition, function) -> serviceRoutingHandlers[serviceDefinition.getID()] = function);

        return serviceRoutingHandlers;
    }

    @Override
    public final <C, R> CompletionStage<?> routeRequest(
        int serviceId,
        ReadSerialiser<C> requestSerialiser,
        Service<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytesInputStream input) throws IOException {

        // IDs at or above the array length have no router, so they skip the lookup and fall
        // through to local handling.
        if (serviceId < serviceHandlers.length) {
            ServiceRouter handler = serviceHandlers[serviceId];
            if (handler != null) {
                return handler.routeRequest(serviceId, requestSerialiser, service, session, input);
            }
        }

        // Reached when no router exists for the ID; LocalServiceRouter deserialises the request
        // and invokes the service directly.
        return super.routeRequest(serviceId, requestSerialiser, service, session, input);
    }


    /**
     * Each common service maps to the same RouteToPartition0 instance, so all of them are handled
     * by the owner of partition 0.
     */
    private static Map<ServiceDefinition<?, ?>, ServiceRouter> commonHandlers(
        RoutingHandlerDispatcher routingHandlerDispatcher) {
        Map<ServiceDefinition<?, ?>, ServiceRouter> handlers = new HashMap<>();

        // A single router is enough because it holds only the dispatcher and keeps no per-request
        // state.
        RouteToPartition0 router = new RouteToPartition0(routingHandlerDispatcher);

        handlers.put(CommonServices.UPDATE_SECURITY, router);
        handlers.put(CommonServices.UPDATE_SYSTEM_AUTHENTICATION, router);
        handlers.put(CommonServices.CREATE_TOPIC_VIEW, router);
        handlers.put(CommonServices.REMOVE_TOPIC_VIEW, router);
        handlers.put(CommonServices.PUT_SESSION_METRIC_COLLECTOR, router);
        handlers.put(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR, router);
        handlers.put(CommonServices.PUT_TOPIC_METRIC_COLLECTOR, router);
        handlers.put(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR, router);

        handlers.put(CommonServices.CREATE_REMOTE_SERVER, router);
        handlers.put(CommonServices.REMOVE_REMOTE_SERVER, router);

        return handlers;
    }
}
