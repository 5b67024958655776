/*
 * Extends the primary link manager so that links run only while this server is master, meaning it
 * holds partition 0 of the cluster. The clustering component calls partition0Gained and
 * partition0Lost through the Delegate interface; these flip thisIsMaster and schedule activate or
 * deactivate, which re-check the flag under the instance lock before calling the superclass. start
 * registers this object as the delegate and marks it master at once when registration returns
 * true. Master changes are logged through an atomic flag, so repeated gains or losses log only one
 * message each.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Maintains and manages a set of {@link RemoteServerPrimaryLink}s and the
 * {@link RemoteServerPrimaryLinkFactory} for replicating data.
 */
@SuppressWarnings("ConstantConditions")
@ThreadSafe
public final class ReplicationRemoteServerPrimaryLinkManagerImpl
    extends RemoteServerPrimaryLinkManagerImpl
    implements ReplicationRemoteServerPrimaryLinkManager, RemoteServerClustering.Delegate {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationRemoteServerPrimaryLinkManagerImpl.class);

    private final RemoteServerClustering theRemoteServerClustering;
    private final ReadinessConditions theReadinessConditions;

    /**
     * Read and written only inside methods or blocks synchronized on this; it gates activation,
     * link start and secondary acceptor registration.
     */
    @GuardedBy("this")
    private boolean thisIsMaster = false;
    /**
     * Records whether the last message logged was the becomes-master one, so gain and loss
     * messages alternate: a false-to-true swap logs a gain, a true-to-false swap logs a loss.
     */
    private final AtomicBoolean thisHasLoggedBecomesMaster = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param connectorManager the {@link ConnectorManager} for making TCP connections
     * @param clientSessions the {@link ClientSessions} for interacting with local clients
     * @param serverThreadPools the common thread pools
     * @param networkContexts the pool of network contexts
     * @param config the basic server configuration
     * @param reverseConnector the reverse connector
     * @param licenceQuery the licence query
     * @param remoteServerClustering the {@link RemoteServerClustering} instance
     * @param readinessConditions the {@link ReadinessConditions} instance
     */
    public ReplicationRemoteServerPrimaryLinkManagerImpl(
        ConnectorManager connectorManager,
        ClientSessions clientSessions,
        CommonThreadPools serverThreadPools,
        NetworkContextPool networkContexts,
        InternalServerConfig config,
        ReversePrimaryConnector reverseConnector,
        LicenceQuery licenceQuery,
        RemoteServerClustering remoteServerClustering,
        ReadinessConditions readinessConditions) {
        super(
            connectorManager,
            clientSessions,
            serverThreadPools,
            networkContexts,
            config,
            reverseConnector,
            licenceQuery);
        theRemoteServerClustering = remoteServerClustering;
        theReadinessConditions = readinessConditions;
    }

    /**
     * Constructor.
     *
     * @param linkFactory the {@link RemoteServerPrimaryLinkFactory} for making remote server links
     * @param scheduledExecutor the scheduler for scheduling deferred activities
     * @param clientSessions the {@link ClientSessions} for interacting with local clients
     * @param remoteServerClustering the {@link RemoteServerClustering} instance
     * @param readinessConditions the {@link ReadinessConditions} instance
     */
    ReplicationRemoteServerPrimaryLinkManagerImpl(
        RemoteServerPrimaryLinkFactory linkFactory,
        ScheduledExecutorService scheduledExecutor,
        ClientSessions clientSessions,
        RemoteServerClustering remoteServerClustering,
        ReadinessConditions readinessConditions
    ) {
        super(
            linkFactory,
            clientSessions,
            scheduledExecutor);
        theRemoteServerClustering = remoteServerClustering;
        theReadinessConditions = readinessConditions;
    }

    @Override
    public void start() {
        super.start();
        // Only when setDelegate returns true is this manager marked master here; otherwise it
        // waits for partition0Gained.
        if (theRemoteServerClustering.setDelegate(this)) {
            synchronized (this) {
                // The becomes-master message is logged only if links already exist; load and add
                // log it later once links appear.
                if (hasLinks()) {
                    logBecomesMaster();
                }
                thisIsMaster = true;
            }
            // Activation is scheduled with zero delay instead of being run inline, and activate
            // re-checks the flag, so a loss of mastership before it runs just produces a trace
            // message.
            schedule(this::activate, 0L);
        }
    }

    @Override
    public void load(List<RemoteServers.PrimaryInitiator> primaryInitiators) {
        super.load(primaryInitiators);
        synchronized (this) {
            // Links loaded after start log the becomes-master message when this manager is already
            // master and not closing; the atomic flag stops a second message if start already
            // logged one.
            if (!closing() && thisIsMaster && hasLinks()) {
                logBecomesMaster();
            }
        }
    }

    @GuardedBy("caller")
    @Override
    protected boolean isReadyToStart() {
        // Ready once the cluster configuration restoration future is done, which includes
        // completing exceptionally.
        return theReadinessConditions
            .clusterConfigurationRestored()
            .future()
            .isDone();
    }

    @Override
    public void stop() {
        // The superclass stops first; mastership is then dropped under the lock, and the loss is
        // logged only if a gain was logged.
        super.stop();
        synchronized (this) {
            logLosesMaster();
            thisIsMaster = false;
        }
    }

    @Override
    public synchronized void add(RemoteServers.PrimaryInitiator primaryInitiator) {
        // The current flag is passed on so that a new link is activated immediately only when this
        // manager is master.
        add(primaryInitiator, thisIsMaster);
        if (!closing() && thisIsMaster) {
            logBecomesMaster();
        }
    }

    @Override
    public synchronized void partition0Gained() {
        // While closing, gaining partition 0 leaves the flag unchanged.
        if (!closing()) {
            thisIsMaster = true;
            // With no links nothing is scheduled; links added later are activated through add,
            // which now sees the flag as true.
            if (hasLinks()) {
                logBecomesMaster();
                schedule(this::activate, 0L);
            }
        }
    }

    @Override
    protected synchronized void activate() {
        // This runs as a scheduled task and mastership may have changed since scheduling, so the
        // flag is re-checked under the lock.
        if (thisIsMaster) {
            super.activate();
        } else {
            LOG.trace("Activate all links requested when not master");
        }
    }

    @Override
    public synchronized void partition0Lost() {
        // The flag is cleared even while closing; deactivation is scheduled only when not closing
        // and there are links.
        logLosesMaster();
        thisIsMaster = false;
        if (!closing() && hasLinks()) {
            schedule(this::deactivate, 0L);
        }
    }

    @Override
    protected synchronized void deactivate() {
        // Mirrors activate: a task scheduled on a loss does nothing if partition 0 was regained
        // before it ran.
        if (!thisIsMaster) {
            super.deactivate();
        } else {
            LOG.trace("Deactivate called when master");
        }
    }

    @Override
    protected synchronized void startLink(RemoteServerPrimaryLink link, boolean activate) {
        // No link is started once closing.
        if (closing()) {
            return;
        }
        if (thisIsMaster) {
            super.startLink(link, activate);
        } else {
            LOG.trace("Start link for " + link + " called when not master");
            // Instead of starting the link, a non-master deactivates links through the overridden
            // deactivate, which with the flag false delegates to the superclass; the lock is
            // reentrant, so calling it here is allowed.
            deactivate();
        }
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String request) {
        // A non-master returns an already-failed future carrying ClusterRepartitionException and
        // makes no registration.
        if (thisIsMaster) {
            return super.registerSecondaryAcceptor(internalClient, serverName, request);
        } else {
            LOG.trace("Register secondary acceptor " + serverName + " request=" + request + " called when not master");
            final CompletableFuture<Void> cf = new CompletableFuture<>();
            cf.completeExceptionally(new ClusterRepartitionException());
            return cf;
        }
    }

    @Override
    public synchronized boolean isMaster() {
        return thisIsMaster;
    }

    private void logBecomesMaster() {
        // Example: two gains in a row log once, because the second compareAndSet finds true; a
        // later loss swaps back to false and logs, after which a gain can log again.
        if (thisHasLoggedBecomesMaster.compareAndSet(false, true)) {
            LOG.info("REMOTE_SERVER_PRIMARY_BECOMES_MASTER");
        }
    }

    private void logLosesMaster() {
        if (thisHasLoggedBecomesMaster.compareAndSet(true, false)) {
            LOG.info("REMOTE_SERVER_PRIMARY_LOSES_MASTER");
        }
    }
}
