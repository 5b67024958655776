package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplicationServices;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An abstract service for metric collectors.
 *
 * @param <T> The collector type.
 * @param <U> The matcher type that handles collector types.
 * @param <V> The internal collector representation.
 * @param <W> The internal collector error representation.
 * @param <E> The API response type.
 */
public abstract class AbstractCollectorReplicationServices<
        T extends Metrics.MetricCollector,
        U extends MetricCollectorMatcher<T, V, W, E>,
        V, W, E>
        extends AbstractReplicationServices<U, T>
        implements MetricCollectorServices<T, E> {

    /**
     * keyType serves both as the single key type given to the base class and as the key for
     * removals.
     */
    private final ServiceDefinition<T, E> putServiceDefinition;
    private final ServiceDefinition<String, Void> removeServiceDefinition;
    private final SerialisedKey.Type keyType;
    private final E putSuccess;

    /**
     * Constructor.
     *
     * @param delegate the delegate
     * @param fileStore file store for collectors
     * @param serializer the serialiser to persist collectors
     * @param partitionServiceRouter the routing control for replication services
     * @param multiplexerManager the multiplexer manager
     * @param replicationLogger the interface used by services to log updates
     * to the replication PS store
     * @param putServiceDefinition the service definition to add a collector
     * @param removeServiceDefinition the service definition to remove a
     * collector by name
     * @param keyType the collector key.
     * @param putSuccess the success response to a put call.
     */
    public AbstractCollectorReplicationServices(
            final U delegate,
            final SerialisedObjectFileStore<T> fileStore,
            final PersistenceSerialiser<T> serializer,
            final Partition0ServiceRouter partitionServiceRouter,
            final MultiplexerManager multiplexerManager,
            final SerialisedObjectReplicationLogger replicationLogger,
            final ServiceDefinition<T, E> putServiceDefinition,
            final ServiceDefinition<String, Void> removeServiceDefinition,
            final SerialisedKey.Type keyType,
            final E putSuccess) {
        super(
            delegate,
            fileStore,
            serializer,
            partitionServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(keyType));
        this.putServiceDefinition = putServiceDefinition;
        this.removeServiceDefinition = removeServiceDefinition;
        this.keyType = keyType;
        this.putSuccess = putSuccess;
    }

    @Override
    public final CompletableFuture<E> put(final SessionDescription session, final T collector) {
        return getPartition0ServiceRouter().callOrRoute(
            session,
            putServiceDefinition,
            collector,
            () -> {
                // parse the collector definition, checking if it is valid before saving
                final ParseResult<V, W> parseResult = getDelegate().parse(collector);

                final V selector; // we may get an invalid collector
                // getResult() throws InvalidCollectorException for an invalid collector. In that
                // case nothing is logged, stored or broadcast, and the subclass builds the
                // response.
                try {
                    selector = parseResult.getResult();
                }
                catch (InvalidCollectorException ex) {
                    return handleParseError(parseResult);
                }

                // The order is replication log, then local state, then broadcast, all using one
                // serialised form.
                final SerialisedObject serialised = getSerializer().serialise(collector);
                getReplicationLogger().logSerialisedObject(serialised);
                getDelegate().putLocal(collector, selector);
                // Add the collector to the multiplexer
                getMultiplexerManager().broadcast(
                    (state) -> state.serialisedObject(serialised));
                // Every successful put returns the same putSuccess value.
                return CompletableFuture.completedFuture(putSuccess);
            });
    }

    /**
     * Convert a {@link ParseResult} (containing an error) into the API return type.
     *
     * @param error the parse result error.
     * @return the API response type
     */
    protected abstract CompletableFuture<E> handleParseError(ParseResult<V, W> error);

    @Override
    public final CompletableFuture<Void> remove(final SessionDescription session, final String collectorName) {
        return getPartition0ServiceRouter().callOrRoute(
            session,
            removeServiceDefinition,
            collectorName,
            () -> {
                // There is no existence check, so an unknown name is still logged as removed and
                // broadcast.
                final SerialisedKey key = new SerialisedKey(keyType, collectorName);
                getReplicationLogger().removeSerialisedObject(key);
                getDelegate().removeLocal(collectorName);
                getMultiplexerManager().broadcast(
                    (state) -> state.removeSerialisedObject(key));
                return ConcurrencyUtilities.nullCompletedFuture();
            });
    }

    @Override
    public final List<T> getCollectors() {
        return getDelegate().getCollectors();
    }

    @Override
    public final void recoverFromCluster(
            List<SerialisedObject> clusterCollectors) {

        // This is a working copy, so removing matches does not touch the delegate's list. The
        // entries left at the end are local collectors absent from the cluster.
        final List<T> storeCollectors = new ArrayList<>(getCollectors());

        clusterCollectors.forEach((clusterCollector) -> {
            try {
                final T collector = getSerializer().deserialise(clusterCollector);
                // Matching uses equals(). An equal collector already stored is left in place, and
                // only new or changed ones are parsed and stored. Both cases are broadcast.
                if (!storeCollectors.remove(collector)) {
                    // An invalid collector throws here, so it is neither stored nor broadcast.
                    getDelegate().putLocal(collector, getDelegate().parse(collector).getResult());
                }
                // Add the collector to the multiplexer
                getMultiplexerManager().broadcast(
                    (state) -> state.serialisedObject(clusterCollector));
            }
            catch (SerialisedObjectException | InvalidCollectorException ex) {
                logError(clusterCollector.getKey(), ex);
            }
        });
        // Stale collectors are removed by name.
        storeCollectors.forEach(x -> getDelegate().removeLocal(x.getName()));
    }

    @Override
    public final void replaceFromCluster(SerialisedObject serialised)
            throws SerialisedObjectException, InvalidCollectorException {
        // This path does not log to replication or broadcast. Exceptions propagate to the caller.
        final T collector = getSerializer().deserialise(serialised);
        getDelegate().putLocal(collector, getDelegate().parse(collector).getResult());
    }

}
