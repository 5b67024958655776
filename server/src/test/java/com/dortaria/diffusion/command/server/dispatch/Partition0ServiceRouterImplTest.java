/*
 * Runs Partition0ServiceRouterImpl with a recording DispatchToPartitionOwner and a PartitionOwners
 * proxy. callOrRoute first tries the local call. When that succeeds its result is returned; when
 * it throws NotPartitionOwnerException the request is passed to the dispatcher for partition 0 and
 * the dispatcher's result returned instead.
 */
package com.dortaria.diffusion.command.server.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServiceDefinitionImpl;
import com.dortaria.diffusion.replication.partitions.PartitionFunction;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * A request whose data partition 0 holds runs here, or goes to the owner of partition 0.
 */
class Partition0ServiceRouterImplTest {

    private static final ServiceDefinition<String, String> SERVICE =
        new ServiceDefinitionImpl<>(9, "GATEWAY_VALIDATION", null, String.class, String.class);

    /**
     * Answers equals by identity and everything else with null, so the recorded session compares
     * equal to itself in the final assertion.
     */
    private final SessionDescription session = (SessionDescription) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {SessionDescription.class},
        (p, m, a) -> "equals".equals(m.getName()) ? p == a[0] : null);

    /**
     * Session, service, request and partition id of each routed call.
     */
    private final List<Object> routed = new ArrayList<>();

    private final DispatchToPartitionOwner owner = new DispatchToPartitionOwner() {
        @Override
        @SuppressWarnings("unchecked")
        public <C, R> CompletableFuture<R> routeToPartitionOwner(
            SessionDescription s, ServiceDefinition<C, R> service, C request, int partitionId) {
            routed.addAll(List.of(s, service, request, partitionId));
            return CompletableFuture.completedFuture((R) "remote");
        }
    };

    /**
     * Whatever method is called, applies the PartitionFunction given as second argument to null
     * and true.
     */
    private final PartitionOwners partitionOwners = (PartitionOwners) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {PartitionOwners.class},
        (p, m, a) -> ((PartitionFunction<?, ?>) a[1]).apply(null, true));

    /**
     * The dispatcher is handed over through a supplier.
     */
    private final Partition0ServiceRouter router = new Partition0ServiceRouterImpl(() -> owner, partitionOwners);

    @Test
    void ownerRunsTheRequestHereAndOtherServersRouteIt() throws Exception {
        // A local success is returned as is and nothing is routed.
        assertEquals("local",
            router.callOrRoute(session, SERVICE, "request", () -> CompletableFuture.completedFuture("local")).get());
        assertEquals(List.of(), routed);

        // The local call throws at once instead of returning a failed future, and the router still
        // routes the request.
        assertEquals("remote", router.callOrRoute(session, SERVICE, "request", () -> {
            throw new NotPartitionOwnerException("not the owner");
        }).get());
        assertEquals(List.of(session, SERVICE, "request", 0), routed);
    }
}
