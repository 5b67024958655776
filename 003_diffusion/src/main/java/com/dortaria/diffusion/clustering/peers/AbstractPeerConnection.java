package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timer.LatencyLogger;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Common functionality for peer connections.
 *
 */
public abstract class AbstractPeerConnection implements ControllableClusterPeerConnection {

    private static final Logger LOG = I18nLogger.getLogger(AbstractPeerConnection.class);

    /**
     * Each thread records into its own LatencyLogger, so completion callbacks on different threads
     * never share one instance.
     */
    private static final ThreadLocal<LatencyLogger> TIMER = ThreadLocal.withInitial(() -> new LatencyLogger("Forwarding Command timer"));

    /**
     * This is read once, at class load, from the system property. When it is false, no clock is
     * read and no forwarding time is recorded.
     */
    private static final boolean LATENCY_STATS = Boolean.getBoolean("diffusion.latency_logger");

    private final ClusterMember member;

    /**
     * A ServiceLocator that can always be used, even when disconnected.
     */
    private final ServiceLocator disconnectedServiceLocator;

    private final ClusterPeerConnectionListener listener;

    /**
     * Reference to the current session that is established to this server, if
     * such exists.
     */
    @GuardedBy("this")
    private ClusterPeerSession currentSession;

    private final ReplicationSessionPartitionClaimer partitionClaimer;

    /**
     * True when {@link #start} has been called but not {@link #close}.
     */
    @GuardedBy("this")
    private boolean running = false;

    /**
     * Constructor.
     *
     * @param disconnectedServiceLocator the service locator to use when disconnected
     * @param member the cluster member representing this peer
     * @param listener the listener that will be notified of changes in connection state
     */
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
     * Start the peer connection.
     */
    synchronized void start() {
        running = true;
    }

    @Override
    public final boolean isActive() {
        final ClusterPeerSession connection = getCurrentSession();
        return connection != null && connection.isConnected();
    }

    @Override
    public final <C, R, S extends SessionDescription> CompletableFuture<R> onRequest(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super S> service,
        S session,
        C command,
        IBytes commandBytes) {
        // The start time is only taken when stats are on. The 0 is never used otherwise.
        final long forwardStartTime = LATENCY_STATS ? SystemTime.currentTimeMillis() : 0;

        // The locator is chosen per request. When disconnected, the fallback locator still
        // provides the forwarding service, so a request can be sent at any time. A checked failure
        // while reading the response is rethrown as a CompletionException, so the returned future
        // completes exceptionally.
        return getServiceLocator()
            .obtainService(ServerServices.FORWARDING_COMMAND_SERVICE)
            .sendCommand(
                new ForwardedCommandRequest(
                    serviceId,
                    session,
                    commandBytes),
                UnaryOperator.identity())
            .thenApply(LambdaCheckedExceptionWorkarounds.rethrowAsCompletionException(
                (IBytes serialisedResponse) -> responseSerialiser.read(serialisedResponse.asInputStream())))
            .whenComplete((r, t) -> {
                // Only successful forwards are timed. Failures, including response deserialisation
                // errors, are not recorded.
                if (LATENCY_STATS && t == null) {
                    TIMER.get().recordTime(SystemTime.currentTimeMillis() - forwardStartTime);
                }
            });
    }

    @Override
    public ServiceLocator getServiceLocator() {
        final ClusterPeerSession connection = getCurrentSession();
        // A session that exists but is not connected counts as no session.
        if (connection != null && connection.isConnected()) {
            return connection.getServiceWiring().getServiceLocator();
        }

        return disconnectedServiceLocator;
    }

    /**
     * @return the currently established <code>ClusterPeerSession</code> to this server, if any.
     */
    @Override
    public final synchronized ClusterPeerSession getCurrentSession() {
        return currentSession;
    }

    /**
     * @return true when {@link #start} has been called but not {@link #close}.
     */
    protected final synchronized boolean isRunning() {
        return running;
    }

    /**
     * Sets the current <code>ClusterPeerSession</code> for this peer connection and
     * notifies the {@link com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionListener}
     * about the new connection.
     *
     * @param newSession the newly opened <code>ClusterPeerSession</code>
     */
    protected final void handleConnection(final ClusterPeerSession newSession) {
        LOG.debug("Notified of {} connection", newSession);
        synchronized (this) {
            // Sessions reported before start or after close are dropped, and the listener is not
            // told.
            if (!running) {
                return;
            } else {
                currentSession = newSession;
            }
        }

        // The listener is notified outside the lock, so this monitor is never held while calling
        // out.
        if (LOG.isInfoEnabled()) {
            LOG.info("CLUSTER_MEMBER_CONNECTION_EVENT", getMember());
        }
        listener.onClusterPeerConnected(this);
    }

    /**
     * Sets the current <code>ClusterPeerSession</code> for this peer connection to
     * null and notifies the {@link ClusterPeerConnectionListener}
     * about the disconnection.
     *
     * @param closedSession the newly closed <code>ClusterPeerSession</code>
     */
    protected final boolean handleDisconnection(final ClusterPeerSession closedSession, final Throwable cause) {
        LOG.debug("Notified of {} disconnection", closedSession);
        synchronized (this) {
            // Only the session currently held may clear state. A late disconnection from a
            // replaced session returns false, so the caller does not react twice. closedSession
            // must be non-null.
            if (!running || !closedSession.equals(currentSession)) {
                return false;
            } else {
                currentSession = null;
            }
        }
        listener.onClusterPeerDisconnected(this, cause);

        return true;
    }

    /**
     * Closes any established peer connection.
     */
    @Override
    public void close() {
        final ClusterPeerSession session;
        synchronized (this) {
            // running is cleared even when there is no session, so later connections are ignored.
            session = currentSession;
            running = false;
            if (session == null) {
                return;
            } else {
                currentSession = null;
            }
        }

        // These calls run outside the lock, on the session captured inside it. The session is
        // closed before its partitions are claimed and before listeners hear of it.
        session.close(ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER);
        partitionClaimer.tryClaimLostPeersPartitions(session);
        listener.onClusterPeerDisconnected(this, null);
    }

    protected ClusterMember getMember() {
        return member;
    }

    @Override
    public ClusterMember getPeerClusterMember() {
        return member;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + ' ' + member;
    }
}
