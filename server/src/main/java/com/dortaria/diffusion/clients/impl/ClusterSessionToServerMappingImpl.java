/*
 * Maintains a cluster-wide Hazelcast map from session ID string to the UUID of the member holding
 * that session, and answers lookups from it asynchronously. Once start registers the listeners,
 * each session connect on this member writes an entry. Each disconnect removes the entry if it
 * still names this member, and each departing member has all its entries removed. Removals run on
 * the background thread pool. Errors raised because the Hazelcast instance has shut down are
 * ignored, so events arriving during shutdown are dropped.
 */
package com.dortaria.diffusion.clients.impl;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;
import com.hazelcast.query.QueryConstants;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Track remote sessions by hosting server.
 *
 */
@ThreadSafe
public final class ClusterSessionToServerMappingImpl implements
        ClusterSessionToServerMapping,
        Startable,
        ClientSessionsListener,
        ClusterService.ClusterMembershipListener {

    private static final Logger LOG = I18nLogger.getLogger(ClusterSessionToServerMappingImpl.class);

    /**
     * The name of the shared map; every member using this name reads and writes the same entries.
     */
    private static final String SESSION_TO_SERVER_MAP = "df.hz.s2sm";

    private final ClusterService clusterService;
    private final ClientSessions clientSessions;
    private final ClusterMember localMember;
    private final Executor backgroundExecutor;
    /**
     * Keys are SessionId.toString() values and values are member UUIDs, as written in
     * onSessionConnected.
     */
    private final IMap<String, String> mapping;

    /**
     * Constructor.
     *
     * @param clusterService
     * @param clientSessions
     * @param hazelcastInstance
     * @param localMember
     * @param serverThreadPools
     */
    public ClusterSessionToServerMappingImpl(
            ClusterService clusterService,
            ClientSessions clientSessions,
            HazelcastInstance hazelcastInstance,
            ClusterMember localMember,
            ServerThreadPools serverThreadPools) {

        this.clusterService = clusterService;
        this.clientSessions = clientSessions;
        this.localMember = localMember;
        this.backgroundExecutor = serverThreadPools.getBackgroundThreadPool();
        this.mapping = hazelcastInstance.getMap(SESSION_TO_SERVER_MAP);
    }

    @Override
    public CompletionStage<String> get(SessionId sessionId) {
        // Completes with null when the map holds no entry for the session.
        return mapping.getAsync(sessionId.toString());
    }

    @Override
    public void start() {
        // Nothing is written to the map until start registers both listeners. Membership events
        // are received through the master-only registration.
        clusterService.addMasterOnlyMembershipListener(this);
        clientSessions.addListener(this);
    }

    @Override
    public void stop() {
    }

    @Override
    public void onSessionCreated(InternalClient client) {
    }

    @Override
    public void onSessionConnected(InternalClient client) {
        SessionId sessionId = client.getSessionId();
        try {
            // putAsync overwrites any earlier entry for the session, so the latest connect wins.
            // The write is not awaited, and a failed write is only logged.
            mapping
                    .putAsync(sessionId.toString(), localMember.getUuid())
                    .whenComplete((ignored, e) -> {
                        // Failures caused by an inactive instance are expected during shutdown and
                        // are not logged.
                        if (e != null && !isInstanceInactive(e)) {
                            LOG.error("CLUSTERING_FAILED_TO_REGISTER_SESSION", sessionId, e);
                        }
                    });
        }
        catch (HazelcastInstanceNotActiveException ignored) {
            // The HazelcastInstance has been shut down, so the session
            // cannot be registered.
        }
    }

    private static boolean isInstanceInactive(Throwable e) {
        // Checks the exception and its direct cause only, since an asynchronous failure may arrive
        // wrapped one level deep.
        return e instanceof HazelcastInstanceNotActiveException || e.getCause() instanceof HazelcastInstanceNotActiveException;
    }

    @Override
    public void onSessionDisconnected(InternalClient client) {
        executeInBackground(() -> {
            // The two-argument remove deletes the entry only while it still holds this member's
            // UUID, so an entry since overwritten by another member's connect is kept.
            mapping.remove(
                    client.getSessionId().toString(),
                    localMember.getUuid());
        });
    }

    @Override
    public void onSessionClosed(
            InternalClient client,
            ClientCloseReason closeReason) {
        // We rely on the onSessionDisconnected/onMemberLeave events to
        // keep the map updated here
    }

    @Override
    public void onMemberJoin(ClusterMember clusterMember) {
    }

    @Override
    public void onMemberLeave(ClusterMember clusterMember) {
        executeInBackground(() -> {
            // THIS_ATTRIBUTE_NAME makes the predicate test the map value itself, so every session
            // mapped to the departing member's UUID is removed in one call.
            mapping.removeAll(Predicates.equal(
                    QueryConstants.THIS_ATTRIBUTE_NAME.value(),
                    clusterMember.getUuid()));
        });
    }

    private void executeInBackground(Runnable task) {
        // Map calls run on the background pool rather than on the thread that raised the event.
        backgroundExecutor.execute(() -> {
            try {
                task.run();
            }
            catch (HazelcastInstanceNotActiveException ignored) {
                // If the HazelcastInstance has been shut down, then any map
                // calls will fail, so the event is of no interest.
            }
            catch (HazelcastException e) {
                // When a Hazelcast instance shuts down the worker thread
                // could be interrupted which gets wrapped as a
                // HazelcastException. Suppress this exception
                // and re-set the thread interrupted state.
                if (isInterrupted(e)) {
                    // The interrupt flag is restored so the pool thread still sees the
                    // interruption after the exception is swallowed.
                    Thread.currentThread().interrupt();
                }
                else {
                    // Any other Hazelcast failure is rethrown on the pool thread.
                    throw e;
                }
            }
        });
    }

    private static boolean isInterrupted(Throwable e) {
        // Walks the whole cause chain; for example, a HazelcastException caused by a
        // RuntimeException caused by an InterruptedException returns true.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }
}
