package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Outbound connection to a peer cluster node.
 *
 */
@ThreadSafe
final class OutboundPeerConnection extends AbstractPeerConnection {

    private static final Logger LOG =
            I18nLogger.getLogger(OutboundPeerConnection.class);

    /**
     * This is the delay in milliseconds before retrying a failed connection attempt. It is read
     * once from the system property and defaults to 1000.
     */
    static final long BACKOFF =
            Long.getLong("diffusion.clustering.connection.attempt.backoff", 1000);

    private final OutboundClusterPeerSessionFactory sessionFactory;

    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param disconnectedServiceLocator the service locator to use when disconnected
     * @param sessionFactory the cluster session factory
     * @param backgroundThreadPool the thread pool to receive callbacks
     * @param member the cluster member to connect to
     * @param partitionClaimer the partition claimer to use upon disconnection
     * @param listener the listener to notify of connection state changes
     */
    OutboundPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        OutboundClusterPeerSessionFactory sessionFactory,
        ScheduledExecutorService backgroundThreadPool,
        ClusterMember member,
        ReplicationSessionPartitionClaimer partitionClaimer,
        ClusterPeerConnectionListener listener) {

        super(disconnectedServiceLocator,
            member,
            listener,
            partitionClaimer);

        this.sessionFactory = sessionFactory;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    /**
     * Callback for when sessions are established by the session factory.
     *
     * @param newSession the newly opened session
     */
    void onOutboundConnection(final ClusterPeerSession newSession) {
        handleConnection(newSession);
    }

    @Override
    synchronized void start() {
        super.start();
        // The first attempt runs on the background pool, so start returns without waiting for the
        // connect.
        backgroundThreadPool.submit(this::openOutboundConnection);
    }

    /**
     * Opens the outbound connection, retrying after a back-off period on failure.
     */
    private synchronized void openOutboundConnection() {
        // Retries stop once closed. Each scheduled retry checks this again.
        if (!isRunning()) {
            return;
        }
        final ClusterMember member = getMember();

        // onOutboundFailure handles loss of a session after it is established. A failed attempt
        // retries after BACKOFF: with the default, the next attempt comes 1000 ms later. This
        // repeats until close.
        sessionFactory.connect(member, this::onOutboundFailure)
            .thenAccept(this::onOutboundConnection)
            .exceptionally(t -> {
                LOG.debug("CLUSTER_MEMBER_CONNECTION_FAILURE", member, t);
                backgroundThreadPool.schedule(
                    this::openOutboundConnection,
                    BACKOFF,
                    TimeUnit.MILLISECONDS);
                return null;
            });
    }

    /**
     * Handles the loss of an outbound session and tries to connect again.
     */
    private synchronized void onOutboundFailure(final ClusterPeerSession closedSession) {
        // Reconnection happens only when the current session was lost while running, so stale
        // sessions do not trigger extra attempts. The reconnect is submitted at once, without
        // back-off.
        if (handleDisconnection(closedSession, new SessionEstablishmentException("Failed to connect"))) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), "");
            }
            backgroundThreadPool.submit(this::openOutboundConnection);
        }
    }
}
