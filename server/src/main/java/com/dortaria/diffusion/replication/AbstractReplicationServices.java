package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;

import org.slf4j.Logger;

/**
 * Base of the services that replicate the named objects of a delegate
 * across the cluster: changes are routed to the owner of partition 0, logged
 * to the replication log, applied to the delegate and broadcast to the
 * multiplexers.
 *
 * @param <D> the type of the delegate that holds the objects on this server
 * @param <T> the type of the objects
 */
public abstract class AbstractReplicationServices<D extends ReplicableServices, T>
        implements SerialisedObjectClusterServices, Startable {

    private static final Logger LOG = I18nLogger.getLogger(AbstractReplicationServices.class);

    private final D delegate;
    private final SerialisedObjectFileStore<T> fileStore;
    private final PersistenceSerialiser<T> serializer;
    private final Partition0ServiceRouter partition0ServiceRouter;
    private final MultiplexerManager multiplexerManager;
    private final SerialisedObjectReplicationLogger replicationLogger;
    private final List<SerialisedKey.Type> types;
    private final Logger logger = I18nLogger.getLogger(getClass());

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
    protected AbstractReplicationServices(
        D delegate,
        SerialisedObjectFileStore<T> fileStore,
        PersistenceSerialiser<T> serializer,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        List<SerialisedKey.Type> types) {
        this.delegate = delegate;
        this.fileStore = fileStore;
        this.serializer = serializer;
        this.partition0ServiceRouter = partition0ServiceRouter;
        this.multiplexerManager = multiplexerManager;
        this.replicationLogger = replicationLogger;
        this.types = types;
    }

    /**
     * Start the delegate, if it has a life cycle.
     */
    @Override
    public void start() {
        if (delegate instanceof Startable) {
            ((Startable) delegate).start();
        }
    }

    /**
     * Stop the delegate, if it has a life cycle.
     */
    @Override
    public void stop() {
        if (delegate instanceof Startable) {
            ((Startable) delegate).stop();
        }
    }

    @Override
    public final List<SerialisedKey.Type> getTypes() {
        return types;
    }

    @Override
    public final List<SerialisedObject> getLocalObjects() {
        return fileStore.getObjectsSnapshot();
    }

    @Override
    public void removeFromCluster(String name) {
        delegate.removeLocal(name);
    }

    /**
     * @return the delegate that holds the objects on this server
     */
    protected final D getDelegate() {
        return delegate;
    }

    /**
     * @return the local store of the objects
     */
    protected final SerialisedObjectFileStore<T> getFileStore() {
        return fileStore;
    }

    /**
     * @return the serialiser of the objects
     */
    protected final PersistenceSerialiser<T> getSerializer() {
        return serializer;
    }

    /**
     * @return the router to the owner of partition 0
     */
    protected final Partition0ServiceRouter getPartition0ServiceRouter() {
        return partition0ServiceRouter;
    }

    /**
     * @return the multiplexers to which changes are broadcast
     */
    protected final MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    /**
     * @return the replication log
     */
    protected final SerialisedObjectReplicationLogger getReplicationLogger() {
        return replicationLogger;
    }

    /**
     * @return the logger of the concrete services
     */
    protected final Logger getLogger() {
        return logger;
    }

    /**
     * Log a failure to restore an object from the cluster.
     *
     * @param key the key of the object
     * @param ex the failure
     */
    protected static void logError(Object key, Exception ex) {
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex);
    }
}
