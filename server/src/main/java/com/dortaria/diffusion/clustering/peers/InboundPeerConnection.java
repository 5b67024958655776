/*
 * Tracks the sessions a remote member opens to this server. The manager passes new sessions to
 * onInboundConnection and closures to onInboundDisconnection, which leave session tracking to the
 * base class and log a warning only when the closure affected the current session.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.utils.Exceptions;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Maintains an inbound connection from a peer.
 *
 */
@ThreadSafe
final class InboundPeerConnection extends AbstractPeerConnection {

    private static final Logger LOG = I18nLogger.getLogger(InboundPeerConnection.class);


    InboundPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        ClusterMember member,
        ReplicationSessionPartitionClaimer partitionClaimer,
        ClusterPeerConnectionListener listener) {
        super(disconnectedServiceLocator, member, listener, partitionClaimer);
    }

    void onInboundConnection(ClusterPeerSession newSession) {
        handleConnection(newSession);
    }

    void onInboundDisconnection(ClusterPeerSession closedSession, Throwable cause) {
        // handleDisconnection runs first, so the state change and listener notification happen
        // even when warnings are off; stale closures return false and are not logged.
        if (handleDisconnection(closedSession, cause) && LOG.isWarnEnabled()) {
            if (cause == null) {
                LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), "");
            }
            else {
                // A closure cause described as acceptable is logged with that short text only; any
                // other cause is passed as the last argument, so it is logged with its stack
                // trace.
                final String acceptableClose = Exceptions.acceptableCloseDescription(cause);
                if (acceptableClose != null) {
                    LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), ": " + acceptableClose);
                }
                else {
                    LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), "", cause);
                }
            }
        }
    }
}
