/*
 * Takes over the older MQTT sessions of a client id across the cluster. It first acts locally
 * through LocalMQTTSessionTakeOver on this server's session index, then sends an
 * MQTTSessionNotification to each peer connected at call time. Each peer's reply arrives later,
 * and every conflicting session it reports is passed to the caller's callback. The peer connection
 * manager is injected after construction, and until it is set only the local take-over happens.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;

import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MQTTSessionTakeOver} across a cluster: the sessions of this server are taken over here,
 * and every peer is asked to take over its own.
 */
@ThreadSafe
public final class ClusterMQTTSessionTakeOver implements MQTTSessionTakeOver, NeedsClusterPeerConnectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterMQTTSessionTakeOver.class);

    private final LocalMQTTSessionTakeOver theLocalTakeOver;
    /**
     * Volatile because it is injected on one thread and read by onNewMQTTSession on others; it is
     * null until setClusterPeerConnectionManager runs.
     */
    private volatile ClusterPeerConnectionManager thePeerConnections;

    /**
     * Constructor.
     *
     * @param sessionIndex the index of this server's sessions
     */
    public ClusterMQTTSessionTakeOver(SessionIndex sessionIndex) {
        theLocalTakeOver = new LocalMQTTSessionTakeOver(sessionIndex);
    }

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        thePeerConnections = clusterPeerConnectionManager;
    }

    @Override
    public void onNewMQTTSession(
        InternalSessionId sessionId,
        String clientId,
        String principal,
        Consumer<InternalSessionId> onTakeOverNotPermitted) {

        theLocalTakeOver.onNewMQTTSession(sessionId, clientId, principal, onTakeOverNotPermitted);

        // Read once into a local so a concurrent set cannot change it between the null check and
        // the loop.
        final ClusterPeerConnectionManager peers = thePeerConnections;
        if (peers == null) {
            return;
        }
        final MQTTSessionNotification notification = new MQTTSessionNotification(sessionId, clientId, principal);
        for (ClusterPeerConnection peer : peers.getPeerConnections()) {
            peer.getServiceLocator()
                .obtainService(ServerServices.MQTT_SESSION_TAKE_OVER)
                .sendCommand(notification)
                .whenComplete((result, e) -> {
                    // A failed peer is only logged, so its sessions are neither closed nor
                    // reported, and the other peers are unaffected.
                    if (e != null) {
                        LOG.debug("MQTT session take over for {} failed at {}", clientId, peer, e);
                    }
                    else {
                        // This may run after onNewMQTTSession has returned, so the callback can be
                        // called late, once per conflicting session reported by each peer.
                        result.getConflictingSessions().forEach(onTakeOverNotPermitted);
                    }
                });
        }
    }
}
