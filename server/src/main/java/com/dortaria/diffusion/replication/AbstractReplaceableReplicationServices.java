package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;

import java.util.List;

/**
 * {@link AbstractReplicationServices} whose delegate replaces its objects
 * with those that come from the cluster.
 *
 * @param <D> the type of the delegate
 * @param <T> the type of the objects
 */
public abstract class AbstractReplaceableReplicationServices<D extends ReplaceableReplicableServices<T>, T>
        extends AbstractReplicationServices<D, T> {

    /**
     * Constructor.
     *
     * @param delegate the delegate that holds the objects on this server
     * @param fileStore the local store of the objects
     * @param serializer the serialiser of the objects
     * @param partition0ServiceRouter routes changes to the owner of partition 0
     * @param multiplexerManager the multiplexers to which changes are broadcast
     * @param replicationLogger the replication log
     * @param types the key types of the objects
     */
    protected AbstractReplaceableReplicationServices(
        D delegate,
        SerialisedObjectFileStore<T> fileStore,
        PersistenceSerialiser<T> serializer,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        List<SerialisedKey.Type> types) {
        super(
            delegate,
            fileStore,
            serializer,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            types);
    }

    /**
     * Restore the delegate's objects from the local store.
     */
    @Override
    public void start() {
        getDelegate().start();
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialised) throws SerialisedObjectException {
        getDelegate().replaceLocal(getSerializer().deserialise(serialised));
    }
}
