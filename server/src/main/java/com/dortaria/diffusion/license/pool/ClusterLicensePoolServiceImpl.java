/*
 * Keeps cluster-wide session counts and limits for licence checks, using two Hazelcast maps that
 * hold one count per member. After start, a repeating background cycle writes this member's
 * connected session count, then its remote-server session count. It then sums each map into cached
 * totals and schedules the next cycle. A membership listener keeps the limits as running sums,
 * adding a member's limits when it joins and subtracting them when it leaves. All getters and all
 * updates of the cached fields share the lock on this instance.
 */
package com.dortaria.diffusion.license.pool;

import com.hazelcast.aggregation.Aggregators;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A Session {@link ClusterLicensePoolServiceImpl} that records cluster wide Session counts and limits in a Hazelcast grid.
 *
 */
public final class ClusterLicensePoolServiceImpl implements LicensePoolService, Startable {

    private static final Logger LOG = I18nLogger.getLogger(ClusterLicensePoolServiceImpl.class);

    /**
     * Read from a system property with a default of 60; it is the delay in seconds between the end
     * of one update cycle and the start of the next.
     */
    private static final int UPDATE_FREQUENCY = Integer.getInteger("diffusion.session.count.update.frequency", 60);

    /**
     * The name of the connection {@link IMap}.
     */
    /* package */ static final String CONNECTION_TABLE = "hz.cluster.connections";

    /**
     * The name of the remote connection {@link IMap}.
     */
    /* package */ static final String REMOTE_CONNECTION_TABLE = "hz.cluster.remote";

    private final ScheduledExecutorService scheduler;

    /**
     * Key for this member's entries in both maps, taken from the local member's "diffusion.id"
     * attribute.
     */
    private final String memberUuid;

    private final IMap<String, Integer> connections;

    private final IMap<String, Integer> remoteConnections;

    private final ClientSessions clientSessions;

    private final ClusterService clusterService;

    @GuardedBy("this")
    private int totalCount = 0;

    @GuardedBy("this")
    private int totalRemoteCount = 0;

    @GuardedBy("this")
    private int clusterRemoteSoftLimit;

    @GuardedBy("this")
    private int clusterRemoteHardLimit;

    /**
     * The four limit fields start at zero and change only in the membership listener, so a getter
     * returns 0 until a join has been seen.
     */
    @GuardedBy("this")
    private int clusterHardLimitCount;

    @GuardedBy("this")
    private int clusterSoftLimitCount;

    /**
     * Constructor
     * @param hzInstance the {@link HazelcastInstance}.
     * @param clientSessions {@link ClientSessions}
     * @param serverThreadPools {@link ServerThreadPools}
     * @param clusterService {@link ClusterService}
     */
    public ClusterLicensePoolServiceImpl(
            HazelcastInstance hzInstance,
            ClientSessions clientSessions,
            ServerThreadPools serverThreadPools,
            ClusterService clusterService) {

        this.memberUuid = hzInstance.getCluster().getLocalMember()
                .getAttribute("diffusion.id");

        connections = hzInstance.getMap(CONNECTION_TABLE);
        remoteConnections = hzInstance.getMap(REMOTE_CONNECTION_TABLE);

        this.clientSessions = clientSessions;
        this.scheduler = serverThreadPools.getBackgroundThreadPool();
        this.clusterService = clusterService;
    }

    @Override
    public void start() {
        clusterService.addMembershipListener(new ConnectionClusterServiceListener());
        scheduleStoreNumberOfSessions();
    }

    @Override
    public void stop() {
        // Nothing to stop.
    }

    private void scheduleStoreNumberOfSessions() {
        // A one-shot schedule, not a fixed-rate one; each cycle schedules the next only once it
        // finishes, so cycles never overlap.
        scheduler.schedule(this::storeNumberOfSessions, UPDATE_FREQUENCY, TimeUnit.SECONDS);
    }

    /* On a scheduling thread */
    private void storeNumberOfSessions() {
        try {
            // On success the chain moves on to the remote count. On failure it logs and
            // reschedules, which skips the remote write and the total refresh for that cycle.
            connections
                    .putAsync(memberUuid, clientSessions.getNumberOfConnectedSessions())
                    .thenAccept(response -> storeNumberOfRemoteSessions())
                    .exceptionally(t -> {
                        LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", t);
                        scheduleStoreNumberOfSessions();
                        return null;
                    });
        } catch (HazelcastInstanceNotActiveException e) {
            // Nothing is rescheduled here, so the update chain stops for good once Hazelcast is
            // shutting down.
            LOG.trace("Failed to update cluster with the number of connected remote sessions because the server is shutting down.", e);
        }
    }

    /* package */void storeNumberOfRemoteSessions() {
        try {
            remoteConnections
                    .putAsync(memberUuid, clientSessions.getNumberOfConnectedRemoteServerSessions())
                    .thenAccept(response -> {
                        // The cached totals are refreshed only after both of this member's writes
                        // succeed. The next cycle is scheduled after these blocking aggregations
                        // return.
                        updateTotalSessionsCount();
                        updateTotalRemoteSessionsCount();
                        scheduleStoreNumberOfSessions();
                    })
                    .exceptionally(t -> {
                        LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", t);
                        scheduleStoreNumberOfSessions();
                        return null;
                    });
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.trace("Failed to update cluster with the number of connected remote sessions because the server is shutting down.", e);
        }
    }

    private final class ConnectionClusterServiceListener implements ClusterService.ClusterMembershipListener {
        @Override
        public void onMemberJoin(ClusterMember clusterMember) {
            // The outer instance's lock is the one the getters use, so a reader never sees the
            // four limits half updated.
            synchronized (ClusterLicensePoolServiceImpl.this) {
                clusterSoftLimitCount += clusterMember.getSoftConnectionLimit();
                clusterHardLimitCount += clusterMember.getHardConnectionLimit();
                clusterRemoteSoftLimit += clusterMember.getSoftRemoteConnectionLimit();
                clusterRemoteHardLimit += clusterMember.getHardRemoteConnectionLimit();
            }
        }

        @Override
        public void onMemberLeave(ClusterMember clusterMember) {
            synchronized (ClusterLicensePoolServiceImpl.this) {
                clusterSoftLimitCount -= clusterMember.getSoftConnectionLimit();
                clusterHardLimitCount -= clusterMember.getHardConnectionLimit();
                clusterRemoteSoftLimit -= clusterMember.getSoftRemoteConnectionLimit();
                clusterRemoteHardLimit -= clusterMember.getHardRemoteConnectionLimit();
                // Removing the departed member's entries stops its counts from adding to the sums,
                // and the totals are recomputed at once rather than at the next cycle. For
                // example, with entries of 10 and 5 the total drops from 15 to 10. These grid
                // calls run while the lock is held.
                try {
                    connections.remove(clusterMember.getUuid());
                    remoteConnections.remove(clusterMember.getUuid());
                    updateTotalSessionsCount();
                    updateTotalRemoteSessionsCount();
                } catch (HazelcastInstanceNotActiveException e) {
                    LOG.trace("Server shutting down. Unable to update session statistics.", e);
                }
            }
        }
    }

    @Override
    public synchronized int getSessionsTotal() {
        // Taking the larger of the cached cluster total and the live local count covers a stale or
        // not-yet-computed total. For example, a total of 0 before the first aggregation and 7
        // local sessions returns 7.
        return Math.max(
                totalCount,
                clientSessions.getNumberOfConnectedSessions());
    }

    @Override
    public synchronized int getClusterHardLimit() {
        return clusterHardLimitCount;
    }

    @Override
    public synchronized int getClusterSoftLimit() {
        return clusterSoftLimitCount;
    }

    @Override
    public synchronized int getRemoteSessionsTotal() {
        return Math.max(
                totalRemoteCount,
                clientSessions.getNumberOfConnectedRemoteServerSessions());
    }

    @Override
    public synchronized int getClusterRemoteHardLimit() {
        return clusterRemoteHardLimit;
    }

    @Override
    public synchronized int getClusterRemoteSoftLimit() {
        return clusterRemoteSoftLimit;
    }

    private void updateTotalSessionsCount() {
        try {
            // The sum covers every member's entry in the map. It is computed before the
            // synchronized block, so only the assignment takes the lock.
            int result = connections.aggregate(Aggregators.integerSum()).intValue();

            synchronized (this) {
                totalCount = result;
            }
        } catch (HazelcastException e) {
            // If the aggregation fails, totalCount keeps its previous value until a later cycle
            // succeeds.
            LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", e);
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shut down");
        }
    }

    private void updateTotalRemoteSessionsCount() {
        try {
            // Works like the local-session aggregation, but over the remote map; if it fails,
            // totalRemoteCount keeps its previous value.
            int result = remoteConnections.aggregate(Aggregators.integerSum()).intValue();

            synchronized (this) {
                totalRemoteCount = result;
            }
        } catch (HazelcastException e) {
            LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", e);
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shut down");
        }
    }
}
