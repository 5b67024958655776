/*
 * Holds the session to one cluster peer and forwards requests to that peer through it. A
 * connection ignores session notifications until start() is called; handleConnection then records
 * the new session and tells the listener, handleDisconnection clears it only when the closed
 * session is the current one, and close stops the connection for good. onRequest turns the input
 * into bytes and sends a forwarded command through getServiceLocator, which uses the live
 * session's locator when connected and otherwise falls back to the disconnected locator. The
 * running flag and current session are guarded by the instance monitor, and listener callbacks are
 * made outside it.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.SerialisedResponse;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timer.LatencyLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A controllable connection to another cluster peer.
 *
 */
public abstract class AbstractPeerConnection implements ControllableClusterPeerConnection {

    private static final Logger LOG = I18nLogger.getLogger(AbstractPeerConnection.class);

    /**
     * Each thread gets its own LatencyLogger, so concurrent completions never share one instance;
     * it is only used when LATENCY_STATS is on.
     */
    private static final ThreadLocal<LatencyLogger> TIMER =
        ThreadLocal.withInitial(() -> new LatencyLogger("Forwarding Command timer"));
    /**
     * Read once when the class loads, so changing the system property later has no effect on
     * timing.
     */
    private static final boolean LATENCY_STATS =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.latency_logger");

    private final ClusterMember member;
    /**
     * Returned by getServiceLocator whenever there is no connected session, so callers always get
     * a locator and never null.
     */
    private final ServiceLocator disconnectedServiceLocator;
    private final ClusterPeerConnectionListener listener;

    /**
     * Null until handleConnection accepts a session; set back to null by a matching disconnection
     * or by close.
     */
    @GuardedBy("this")
    private ClusterPeerSession currentSession;
    private final ReplicationSessionPartitionClaimer partitionClaimer;

    /**
     * Starts false so sessions reported before start() are dropped; close sets it false again, and
     * only start() sets it true.
     */
    @GuardedBy("this")
    private boolean running = false;


    protected AbstractPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        ClusterMember member,
        ClusterPeerConnectionListener listener,
        ReplicationSessionPartitionClaimer partitionClaimer) {
        this.member = member;
        this.disconnectedServiceLocator = disconnectedServiceLocator;
        this.listener = listener;
        this.partitionClaimer = partitionClaimer;
    }

    /**
     * Must run before handleConnection can take effect; a session reported earlier is ignored, not
     * queued.
     */
    synchronized void start() {
        this.running = true;
    }

    @Override
    public final boolean isActive() {
        // The session is read once under the monitor, and the connected check is made on that
        // snapshot.
        final ClusterPeerSession connection = getCurrentSession();
        return connection != null && connection.isConnected();
    }

    @Override
    public final <C, R, S extends SessionDescription> CompletableFuture<SerialisedResponse> onRequest(
        int serviceId,
        Service<C, R, ? super S> service,
        S session,
        IBytesInputStream input,
        ReadSerialiser<C> requestSerialiser) {

        // The request stays encoded: service and requestSerialiser are not used, and the raw bytes
        // go into the forwarded command.
        final IBytes requestBytes = input.toBytes();

        if (LATENCY_STATS) {
            final long forwardStartTime = SystemTime.currentTimeMillis();
            // Only successful completions are timed, as milliseconds since just before the send;
            // callers receive the whenComplete stage, which completes with the same result or
            // failure.
            return doOnRequest(serviceId, session, requestBytes).whenComplete((r, t) -> {
                if (t == null) {
                    TIMER.get().recordTime(SystemTime.currentTimeMillis() - forwardStartTime);
                }
            });
        }
        else {
            return doOnRequest(serviceId, session, requestBytes);
        }
    }

    private <S extends SessionDescription> CompletableFuture<SerialisedResponse> doOnRequest(
        int serviceId, S session, IBytes requestBytes) {
        // The locator is chosen at call time, so a request made while disconnected goes to the
        // fallback locator; the identity translation passes failures on unchanged, and response
        // bytes are wrapped in a SerialisedResponse.
        return getServiceLocator()
            .obtainService(ServerServices.FORWARDING_COMMAND_SERVICE)
            .sendCommand(new ForwardedCommandRequest(serviceId, session, requestBytes), UnaryOperator.identity())
            .thenApply(SerialisedResponse::new);
    }

    @Override
    public ServiceLocator getServiceLocator() {
        final ClusterPeerSession connection = getCurrentSession();
        // A session that is still recorded but no longer connected also falls back to the
        // disconnected locator.
        if (connection != null && connection.isConnected()) {
            return connection.getServiceWiring().getServiceLocator();
        }
        else {
            return disconnectedServiceLocator;
        }
    }

    @Override
    public final synchronized ClusterPeerSession getCurrentSession() {
        return currentSession;
    }

    /**
     * @return true if the peer is running.
     */
    protected final synchronized boolean isRunning() {
        return running;
    }

    /**
     * Notify the peer that a connection has been established.
     *
     * @param newSession the session.
     */
    protected final void handleConnection(ClusterPeerSession newSession) {
        LOG.debug("Notified of {} connection", newSession);
        // The running check and the assignment happen under one lock, so a session reported after
        // close can never be installed.
        synchronized(this) {
            if (!running) {
                return;
            }
            currentSession = newSession;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("CLUSTER_MEMBER_CONNECTION_EVENT", getMember());
        }

        // Called outside the monitor, so listener code does not run while this connection's lock
        // is held.
        listener.onClusterPeerConnected(this);
    }

    /**
     * Notify the peer that a connection has been closed.
     *
     * <p>A reference to the closed session is passed to try and distinguish between previous, concurrent and new
     * sessions.
     *
     * @param closedSession the closed session for which this notification is for.
     * @param cause the reason the session was closed, may be null.
     * @return true if the disconnection was for the current session and running.
     */
    protected final boolean handleDisconnection(ClusterPeerSession closedSession, Throwable cause) {
        LOG.debug("Notified of {} disconnection", closedSession);
        synchronized(this) {
            // Comparing with the current session filters out stale reports: if session A was
            // replaced by B and A's closure arrives late, this returns false and B stays current.
            if (!running || !closedSession.equals(currentSession)) {
                return false;
            }
            currentSession = null;
        }

        listener.onClusterPeerDisconnected(this, cause);
        return true;
    }

    @Override
    public void close(ClusterPeerSession.CloseReason closeReason) {
        final ClusterPeerSession session;
        // Running is cleared even when there is no session, so any later connection report is
        // ignored.
        synchronized(this) {
            session = this.currentSession;
            running = false;
            if (session == null) {
                return;
            }
            currentSession = null;
        }
        // The session is closed after leaving the monitor, using the snapshot taken under the
        // lock.
        session.close(closeReason);

        // If the peer was removed from the cluster, try to claim the partitions it held
        if (closeReason == ClusterPeerSession.CloseReason.PEER_REMOVED_FROM_CLUSTER) {
            partitionClaimer.tryClaimLostPeersPartitions(session);
        }

        // Reached only if a session was present; the listener gets a null cause for a deliberate
        // close.
        listener.onClusterPeerDisconnected(this, null);
    }

    /**
     * @return the cluster member.
     */
    protected ClusterMember getMember() {
        return member;
    }

    @Override
    public ClusterMember getPeerClusterMember() {
        return member;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " " + member;
    }
}
