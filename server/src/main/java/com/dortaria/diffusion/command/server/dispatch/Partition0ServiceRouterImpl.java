package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link Partition0ServiceRouter} that runs a request here, holding partition 0, if this server
 * owns it, and routes it to the owner of partition 0 otherwise.
 */
@ThreadSafe
public final class Partition0ServiceRouterImpl implements Partition0ServiceRouter {

    private static final Logger LOG = LoggerFactory.getLogger(Partition0ServiceRouterImpl.class);

    private final DispatchToPartitionOwnerSupplier dispatcher;
    private final PartitionOwners partitionOwners;

    /**
     * Constructor.
     *
     * @param dispatcher supplies the dispatcher to partition owners
     * @param partitionOwners the partitions this server owns
     */
    public Partition0ServiceRouterImpl(DispatchToPartitionOwnerSupplier dispatcher, PartitionOwners partitionOwners) {
        this.dispatcher = dispatcher;
        this.partitionOwners = partitionOwners;
    }

    @Override
    public <C, R> CompletableFuture<R> callOrRoute(
        SessionDescription session,
        ServiceDefinition<C, R> service,
        C command,
        LocalCall<R> localCall) {

        try {
            return partitionOwners.forPartition(0, (generation, owned) -> {
                if (!owned) {
                    throw new NotPartitionOwnerException("Partition 0 is owned by another server");
                }
                return localCall.call();
            });
        }
        catch (NotPartitionOwnerException e) {
            LOG.debug("Not the owner of partition 0, routing {} {} to the owner", service, command);
            return dispatcher.get().routeToPartitionOwner(session, service, command, 0);
        }
    }
}
