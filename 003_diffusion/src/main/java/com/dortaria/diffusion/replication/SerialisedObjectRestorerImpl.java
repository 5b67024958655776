/*
 * Restores replicated serialised objects into the cluster service registered for each key type.
 * The constructor maps every type a service declares to that service, and rejects any type outside
 * typesInOrder other than SECURITY_STORE_UPDATE. recoverFromCluster handles two cases. Given an
 * empty list, it logs and broadcasts the local objects of each ordered type. Otherwise it splits
 * the input and restores security stores, then topic views, then the rest in typesInOrder order.
 * update and remove apply single changes, and they, like the empty-list branch, run their work
 * inside partitionOwners.forPartition for partition 0.
 */
package com.dortaria.diffusion.replication;

import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.BRANCH_MAPPING_TABLE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.GATEWAY_CLIENT;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.REMOTE_SERVER;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE_UPDATE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SESSION_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.TOPIC_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.TOPIC_VIEW;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link SerialisedObjectRestorer}.
 */
@Immutable
public final class SerialisedObjectRestorerImpl implements SerialisedObjectRestorer {

    /**
     * Fixes the order in which types are restored and local objects are broadcast, and is also the
     * set of types the constructor accepts. A service declaring a type missing here fails
     * construction unless that type is SECURITY_STORE_UPDATE.
     */
    private final List<Type> typesInOrder = Arrays.asList(
        SECURITY_STORE,
        TOPIC_VIEW,
        SESSION_METRIC_COLLECTOR,
        TOPIC_METRIC_COLLECTOR,
        REMOTE_SERVER,
        GATEWAY_CLIENT,
        BRANCH_MAPPING_TABLE);

    /**
     * The backends for the different types of configuration, mapped to
     * {@link Type} instances.
     */
    private final EnumMap<Type, SerialisedObjectClusterServices> servicesByType =
        new EnumMap<>(Type.class);

    /**
     * Partition owner information from replication.
     */
    private final PartitionOwners partitionOwners;

    /**
     * The serialised object replication logger.
     */
    private final SerialisedObjectReplicationLogger replicationLogger;

    /**
     * The server multiplexer manager.
     */
    private final MultiplexerManager multiplexerManager;

    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectRestorerImpl.class);

    /**
     * Constructor.
     *
     * @param partitionOwners
     *            the {@link PartitionOwners} of replicated partitions
     * @param replicationLogger
     *            the logging service
     * @param multiplexerManager
     *            the multiplexer manager
     * @param services
     *            collection of the clustering services types that handle
     *            replication of {@link SerialisedObject} instances; each
     *            supported type must be a known type
     */
    public SerialisedObjectRestorerImpl(
        PartitionOwners partitionOwners,
        SerialisedObjectReplicationLogger replicationLogger,
        MultiplexerManager multiplexerManager,
        List<SerialisedObjectClusterServices> services) {
        this.partitionOwners = partitionOwners;
        this.replicationLogger = replicationLogger;
        this.multiplexerManager = multiplexerManager;

        // If two services declare the same type, the later one in the list replaces the earlier
        // one in the map, because put overwrites.
        for (SerialisedObjectClusterServices service : services) {
            for (Type type : service.getTypes()) {
                // The put runs before the check, but a failed check aborts construction, so a
                // partly filled map is never used.
                servicesByType.put(type, service);

                // SECURITY_STORE_UPDATE is mapped but absent from typesInOrder. No recovery loop
                // ever visits it, so only update and remove can reach its service.
                if (!typesInOrder.contains(type) && type != SECURITY_STORE_UPDATE) {
                    throw new IllegalArgumentException("Unknown type " + type);
                }
            }
        }
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException {
        // An empty list means the cluster sent nothing to restore, so this member's own objects
        // are published instead. The lambda returns null only because forPartition expects a
        // result.
        if (objects.isEmpty()) {
            // Nothing to recover: log and broadcast all local objects instead
            partitionOwners.forPartition(
                0,
                (partitionGeneration, owned) -> {
                    for (Type type : typesInOrder) {
                        // Each type in typesInOrder must have a registered service, otherwise get
                        // returns null here.
                        for (SerialisedObject serialised : servicesByType.get(type).getLocalObjects()) {
                            // Each object is written to the replication log before it is broadcast
                            // through the multiplexer manager.
                            replicationLogger.logSerialisedObject(serialised);
                            multiplexerManager.broadcast(state -> state.serialisedObject(serialised));
                        }
                    }

                    return null;
                });

            return;
        }

        final SerialisedObjectContainer container = new SerialisedObjectContainer(objects);

        // Security stores and topic views are restored before any other type, and security stores
        // come first of all.
        servicesByType.get(SECURITY_STORE).recoverFromCluster(container.getSecurityStores());
        servicesByType.get(TOPIC_VIEW).recoverFromCluster(container.getTopicViews());

        final List<SerialisedObject> others = container.getOthers();
        // Groups the remaining objects by key type, keeping their arrival order within each type.
        final EnumMap<Type, List<SerialisedObject>> othersByType = new EnumMap<>(Type.class);

        for (final SerialisedObject serialisedObject : others) {
            final Type type = serialisedObject.getKey().getType();
            final List<SerialisedObject> forType = othersByType.computeIfAbsent(type, k -> new ArrayList<>());
            forType.add(serialisedObject);
        }

        // Iterating typesInOrder rather than the map gives the fixed restore order. Types with no
        // objects are skipped, and grouped objects whose type is not in typesInOrder are never
        // passed on. For example, input of one REMOTE_SERVER and two GATEWAY_CLIENT objects calls
        // the REMOTE_SERVER service once, then the GATEWAY_CLIENT service once with both objects.
        for (final Type type : typesInOrder) {
            final List<SerialisedObject> forType = othersByType.get(type);
            if (forType != null) {
                servicesByType.get(type).recoverFromCluster(forType);
            }
        }
    }

    @Override
    public void update(SerialisedObject serialisedObject) {
        final SerialisedKey key = serialisedObject.getKey();
        final Type type = key.getType();

        partitionOwners.forPartition(
            0,
            (partitionGeneration, owned) -> {
                try {
                    // Replaces any existing object with the same key through the type's service.
                    servicesByType.get(type).replaceFromCluster(serialisedObject);
                } catch (SerialisedObjectException | InvalidCollectorException ex) {
                    // Serialisation and collector failures are logged with the key and not
                    // rethrown, so the caller does not fail. Other exceptions propagate.
                    logError(key, ex);
                }

                return null;
            });
    }

    @Override
    public void remove(SerialisedKey key) {
        final Type type = key.getType();

        // Only SECURITY_STORE is ignored. A SECURITY_STORE_UPDATE key still goes on to removal.
        if (type == SECURITY_STORE) {
            // Security stores are not removed here.
            return;
        }

        // The service is looked up before forPartition, and removal inside it uses only the key's
        // name.
        final SerialisedObjectClusterServices services = servicesByType.get(type);

        partitionOwners.forPartition(
            0,
            (gen, owned) -> {
                services.removeFromCluster(key.getName());
                return null;
            });
    }

    /**
     * Log an error
     *
     * @param key
     *            the serialised key
     * @param ex
     *            the reason for the error
     */
    private static void logError(Object key, Exception ex) {
        // The first argument is a message key that I18nLogger resolves, followed by the serialised
        // key and the exception.
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex);
    }
}
