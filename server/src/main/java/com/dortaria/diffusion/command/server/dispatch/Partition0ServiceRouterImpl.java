package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link Partition0ServiceRouter} that first runs a request here, and routes it to the owner
 * of partition 0 if this server turns out not to own it.
 */
@ThreadSafe
public final class Partition0ServiceRouterImpl implements Partition0ServiceRouter {

    private static final Logger LOG = LoggerFactory.getLogger(Partition0ServiceRouterImpl.class);

    private final DispatchToPartitionOwnerSupplier dispatcher;

    /**
     * Constructor.
     *
     * @param dispatcher supplies the dispatcher to partition owners
     */
    public Partition0ServiceRouterImpl(DispatchToPartitionOwnerSupplier dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public <C, R> CompletableFuture<R> callOrRoute(
        SessionDescription session,
        ServiceDefinition<C, R> service,
        C command,
        LocalCall<R> localCall) {

        try {
            return localCall.call();
        }
        catch (NotPartitionOwnerException e) {
            LOG.debug("Not the owner of partition 0, routing {} {} to the owner", service, command);
            return dispatcher.get().routeToPartitionOwner(session, service, command, 0);
        }
    }
}
