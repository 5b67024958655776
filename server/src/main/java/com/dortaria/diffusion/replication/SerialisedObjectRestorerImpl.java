/*
 * Restores replicated objects by routing each one, by its key type, to the
 * SerialisedObjectClusterServices instance registered for that type. If the cluster supplies no
 * objects, every registered local object is logged to the replication log and broadcast, type by
 * type in the fixed order. Otherwise, cluster objects are grouped and handed to each service in
 * that same fixed order. Single updates go to replaceFromCluster. Removals by name go to
 * removeFromCluster, except security-store keys, which are ignored.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Default implementation of {@link SerialisedObjectRestorer} where
 * recovery and updates are done using a list of {@link SerialisedObjectClusterServices}.
 * Objects are recovered in the following order of types:
 * <ol>
 * <li>SECURITY_STORE</li>
 * <li>TOPIC_VIEW</li>
 * <li>SESSION_METRIC_COLLECTOR</li>
 * <li>TOPIC_METRIC_COLLECTOR</li>
 * <li>REMOTE_SERVER</li>
 * <li>GATEWAY_CLIENT</li>
 * <li>BRANCH_MAPPING_TABLE</li>
 * <li>METRIC_ALERT</li>
 * </ol>
 * SECURITY_STORE objects passed to recover are combined into a single
 * collection and passed to the service at once, and SECURITY_STORE_UPDATE
 * is also accepted by {@link #update(SerialisedObject)}.
 */
@Immutable
public final class SerialisedObjectRestorerImpl implements SerialisedObjectRestorer {
    private static final Logger LOG = I18nLogger.getLogger(SerialisedObjectRestorerImpl.class);

    /**
     * Fixes the order in which types are recovered or re-logged, so services for earlier types are
     * served before services for later ones.
     */
    private final List<SerialisedKey.Type> typesInOrder = Arrays.asList(
            SerialisedKey.Type.SECURITY_STORE,
            SerialisedKey.Type.TOPIC_VIEW,
            SerialisedKey.Type.SESSION_METRIC_COLLECTOR,
            SerialisedKey.Type.TOPIC_METRIC_COLLECTOR,
            SerialisedKey.Type.REMOTE_SERVER,
            SerialisedKey.Type.GATEWAY_CLIENT,
            SerialisedKey.Type.BRANCH_MAPPING_TABLE,
            SerialisedKey.Type.METRIC_ALERT);
    /**
     * Holds one service per type. If two services list the same type, the later one in the
     * constructor list wins.
     */
    private final EnumMap<SerialisedKey.Type, SerialisedObjectClusterServices> servicesByType =
        new EnumMap<>(SerialisedKey.Type.class);

    private final SerialisedObjectReplicationLogger replicationLogger;
    private final MultiplexerManager multiplexerManager;

    /**
     * Constructor.
     *
     * @param replicationLogger the replication logger to use when recovering objects from the cluster.
     * @param multiplexerManager the MultiplexerManager to use when broadcasting recovered objects.
     * @param services list of services.
     */
    public SerialisedObjectRestorerImpl(
            SerialisedObjectReplicationLogger replicationLogger,
            MultiplexerManager multiplexerManager,
            List<SerialisedObjectClusterServices> services) {
        this.replicationLogger = replicationLogger;
        this.multiplexerManager = multiplexerManager;
        for (SerialisedObjectClusterServices service : services) {
            for (SerialisedKey.Type type : service.getTypes()) {
                servicesByType.put(type, service);
                // Accepts only types in the recovery order, plus SECURITY_STORE_UPDATE.
                // SECURITY_STORE_UPDATE can therefore reach update but takes no part in recovery.
                if (!typesInOrder.contains(type) && type != SerialisedKey.Type.SECURITY_STORE_UPDATE) {
                    throw new IllegalArgumentException("Unknown type " + type);
                }
            }
        }
    }

    @Override
    public void recoverFromCluster(final List<SerialisedObject> objects) throws NotPartitionOwnerException {
        // An empty list means the cluster holds nothing yet, so the local state is written out
        // instead of being replaced.
        if (objects.isEmpty()) {
            for (SerialisedKey.Type type : typesInOrder) {
                for (SerialisedObject serialised : servicesByType.get(type).getLocalObjects()) {
                    // A NotPartitionOwnerException here propagates immediately. That object is not
                    // broadcast, and later objects are not logged.
                    replicationLogger.logSerialisedObject(serialised);
                    // Broadcast for any open multiplexers.
                    multiplexerManager.broadcast(state -> state.serialisedObject(serialised));
                }
            }
        } else {
            // The container splits the list into security stores, topic views and the rest. The
            // security stores are passed to their service as one batch.
            SerialisedObjectContainer container = new SerialisedObjectContainer(objects);
            // recover in order
            // Security Store
            servicesByType.get(SerialisedKey.Type.SECURITY_STORE).recoverFromCluster(container.getSecurityStores());
            // Topic Views
            servicesByType.get(SerialisedKey.Type.TOPIC_VIEW).recoverFromCluster(container.getTopicViews());
            List<SerialisedObject> others = container.getOthers();
            EnumMap<SerialisedKey.Type, List<SerialisedObject>> othersByType = new EnumMap<>(
                    SerialisedKey.Type.class);
            // sort by type
            for (SerialisedObject serialisedObject : others) {
                SerialisedKey.Type type = serialisedObject.getKey().getType();
                // Groups the remaining objects by type and keeps their input order within each
                // type. For example, [METRIC_ALERT a, REMOTE_SERVER r, METRIC_ALERT b] becomes
                // REMOTE_SERVER [r] and METRIC_ALERT [a, b].
                List<SerialisedObject> forType = othersByType.computeIfAbsent(type, k -> new ArrayList<>());
                forType.add(serialisedObject);
            }
            // Others in order
            for (SerialisedKey.Type type : typesInOrder) {
                List<SerialisedObject> forType = othersByType.get(type);
                // Types with no objects in this batch are skipped, so their services are not
                // called with an empty list.
                if (forType != null) {
                    servicesByType.get(type).recoverFromCluster(forType);
                }
            }
        }
    }

    @Override
    public void update(SerialisedObject serialisedObject) {
        SerialisedKey key = serialisedObject.getKey();
        SerialisedKey.Type type = key.getType();
        try {
            // Only serialisation and collector errors are caught and logged. Any other exception
            // from the service propagates to the caller.
            servicesByType.get(type).replaceFromCluster(serialisedObject);
        } catch (SerialisedObjectException | InvalidCollectorException ex) {
            logError(key, ex);
        }
    }

    @Override
    public void remove(SerialisedKey key) {
        SerialisedKey.Type type = key.getType();
        // Security store removals are ignored.
        if (type == SerialisedKey.Type.SECURITY_STORE) {
            return;
        }
        // Only the key's name is passed on, because the type has already selected the service.
        servicesByType.get(type).removeFromCluster(key.getName());
    }

    private static void logError(Object key, Exception ex) {
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex);
    }
}
