/*
 * Keeps a cluster-wide Hazelcast map from each session ID's string form to the UUID of the member
 * the session is connected to, so that get on any member can find where a session lives. Nothing
 * is written until start has registered this object with the cluster service and the client
 * sessions. After that, a connection writes the local member's UUID, a disconnection removes the
 * entry only if it still names this member, and a member leaving removes every entry that names
 * it.
 */
package com.dortaria.diffusion.clients.impl;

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
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@SuppressWarnings("synthetic-access")
public final class ClusterSessionToServerMappingImpl implements ClusterSessionToServerMapping, Startable,
    ClientSessionsListener, ClusterService.ClusterMembershipListener {
    /*
     * Name of the cluster map from session ID to the UUID of the member
     * hosting the session.
     */
    private static final String SESSION_TO_SERVER_MAP = "df.hz.s2sm";

    private final ClusterService clusterService;
    private final ClientSessions clientSessions;
    private final ClusterMember localMember;
    private final Executor backgroundExecutor;
    /**
     * Keys are always SessionId.toString() and values are member UUIDs, so get and every writer
     * must use the same key form or lookups miss.
     */
    private final IMap<String, String> mapping;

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
    public String get(SessionId sessionId) {
        // Returns null when no entry exists, for example after a disconnect or after the hosting
        // member has left.
        return mapping.get(sessionId.toString());
    }

    @Override
    public void start() {
        // Registration happens here rather than in the constructor, so the map is only maintained
        // once start is called; stop unregisters neither listener.
        clusterService.addMasterOnlyMembershipListener(this);
        clientSessions.addListener(this);
    }

    @Override
    public void stop() {
        // nothing to do
    }

    @Override
    public void onSessionCreated(InternalClient client) {
        // nothing to do
    }

    @Override
    public void onSessionConnected(InternalClient client) {
        // putAsync returns without waiting and its future is ignored, so another member calling
        // get straight after connection may still see null or an older UUID.
        mapping.putAsync(
            client.getSessionId().toString(),
            localMember.getUuid());
    }

    /**
     * The two-argument remove deletes the entry only while its value is still this member's UUID,
     * so a mapping written by another member after the session moved there survives.
     */
    @Override
    public void onSessionDisconnected(InternalClient client) {
        // Run on the background executor rather than the calling thread
        executeInBackground(() -> mapping.remove(
            client.getSessionId().toString(),
            localMember.getUuid()));
    }

    @Override
    public void onSessionClosed(
        InternalClient client,
        ClientCloseReason closeReason) {
        // nothing to do
    }

    @Override
    public void onMemberJoin(ClusterMember clusterMember) {
        // nothing to do
    }

    /**
     * The predicate compares the entry value itself (the THIS attribute), so every session whose
     * value equals the departed member's UUID is removed in one cluster call.
     */
    @Override
    public void onMemberLeave(ClusterMember clusterMember) {
        // Remove all sessions mapped to the departed member, in the background
        executeInBackground(() -> mapping.removeAll(
            Predicates.equal(QueryConstants.THIS_ATTRIBUTE_NAME.value(), clusterMember.getUuid())));
    }

    /**
     * Only HazelcastInstanceNotActiveException is swallowed, for tasks that run after shutdown;
     * any other exception escapes to the executor.
     */
    private void executeInBackground(Runnable task) {
        backgroundExecutor.execute(() -> {
            try {
                task.run();
            } catch (HazelcastInstanceNotActiveException e) {
                // If Hazelcast is shutdown before this task is run,
                // ignore the exception
            }
        });
    }

}
