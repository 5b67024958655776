/*
 * Owns every primary link by name and schedules their starts on a background executor; the links
 * call back into it through RemoteServerPrimaryScheduler. load adds links without starting them
 * and then schedules activate. activate waits, checking once a second, until isReadyToStart holds,
 * marks the manager active and starts every link. requestStartLink keeps at most one pending start
 * per link name, and startLink clears that entry before calling startConnections. A session-close
 * listener is registered when the first link is added and removed with the last one, and forwards
 * closes to every link. All maps and flags are guarded by the manager's monitor.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A management class for managing all primary connections.
 */
@ThreadSafe
public class RemoteServerPrimaryLinkManagerImpl
        implements RemoteServerPrimaryLinkManager, RemoteServerPrimaryScheduler {
    /**
     * The logger for this class.
     */
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkManagerImpl.class);

    private final RemoteServerPrimaryLinkFactory theLinkFactory;
    private final ScheduledExecutorService theExecutor;
    private final ClientSessions theClientSessions;
    private final SessionCloseListener theSessionCloseListener;

    @GuardedBy("this")
    private final Map<String, RemoteServerPrimaryLink> theLinks = new HashMap<>();
    @GuardedBy("this")
    private final Map<String, Future<?>> theLinkFutures = new HashMap<>();
    /**
     * While false, requestStartLink and startLink only log and do nothing.
     */
    @GuardedBy("this")
    private boolean thisIsActive = false;
    /**
     * A single deferred activation; the null check in activate stops retries from piling up.
     */
    @GuardedBy("this")
    private Future<?> theRetryActivateFuture = null;

    public RemoteServerPrimaryLinkManagerImpl(
            final ConnectorManager connectorManager,
            final ClientSessions clientSessions,
            final CommonThreadPools serverThreadPools,
            final NetworkContextPool networkContexts,
            final InternalServerConfig serverConfig,
            final ReversePrimaryConnector reverseConnector,
            final LicenceQuery licence) {
        this(new RemoteServerPrimaryLinkFactoryImpl(
                        connectorManager, networkContexts, serverConfig, reverseConnector, licence),
                clientSessions,
                serverThreadPools.getBackgroundThreadPool());
    }

    RemoteServerPrimaryLinkManagerImpl(
            final RemoteServerPrimaryLinkFactory linkFactory,
            final ClientSessions clientSessions,
            final ScheduledExecutorService executor) {
        theLinkFactory = linkFactory;
        theClientSessions = clientSessions;
        theExecutor = executor;
        // A single listener instance, so add and remove register and unregister the same object.
        theSessionCloseListener = new SessionCloseListener();
    }

    @Override
    public void start() {
        // Activation of manager requires remote servers to be loaded too, so deferred to that.
    }

    /**
     * Stop all listeners and close all connections to other servers.
     */
    @Override
    public synchronized void stop() {
        LOG.trace("Stopping");
        cancelOutstandingFutures();
        // Keys are copied first because remove changes theLinks while it runs.
        final List<String> linkNames = new ArrayList<>(theLinks.keySet());
        linkNames.forEach(this::remove);
    }

    @Override
    public void load(
            final List<PrimaryInitiator> primaryInitiators) {
        LOG.debug("Loading primary initiators");
        synchronized (this) {
            for (final PrimaryInitiator primaryInitiator : primaryInitiators) {
                add(primaryInitiator, false);
            }
        }

        if (!theLinks.isEmpty()) {
            // Activation runs later on the executor, and only if something was loaded.
            schedule(this::activate, 0);
        }
    }

    protected synchronized void activate() {
        LOG.trace("Request to activate all links");
        if (!thisIsActive) {
            // An overridable hook; this class always returns true. If it returns false, activation
            // is retried after 1000 ms and repeats until it returns true.
            if (! isReadyToStart()) {
                LOG.trace("Deferring activation for 1 second");
                if (theRetryActivateFuture == null) {
                    theRetryActivateFuture = schedule(this::retryActivate, 1000);
                }
                return;
            }
            LOG.trace("Primary link manager started");
            thisIsActive = true;
        }
        // Drops pending per-link starts and any deferred activation, because every link is about
        // to be started directly.
        cancelOutstandingFutures();
        // Passes true, which clears each link's deactivated flag.
        forEachLink(link -> link.startConnections(true));
        LOG.trace("Activated");
    }

    private synchronized void retryActivate() {
        LOG.trace("Retrying activation");
        // Cleared before activate runs, so activate can schedule another retry if it is still not
        // ready.
        theRetryActivateFuture = null;
        activate();
    }

    protected boolean isReadyToStart() {
        return true;
    }

    protected synchronized void deactivate() {
        LOG.trace("Deactivating");
        // With the flag false, later start requests from the links, including their retries, are
        // ignored.
        thisIsActive = false;
        cancelOutstandingFutures();
        forEachLink(RemoteServerPrimaryLink::deactivate);
    }

    @GuardedBy("caller")
    private void cancelOutstandingFutures() {
        LOG.trace("Cancelling futures");
        for (final Future<?> future : theLinkFutures.values()) {
            // cancel(true) may interrupt a start that is already running.
            future.cancel(true);
        }
        theLinkFutures.clear();
        if (theRetryActivateFuture != null) {
            theRetryActivateFuture.cancel(true);
            theRetryActivateFuture = null;
        }
    }

    @Override
    public synchronized void add(final PrimaryInitiator primaryInitiator) {
        add(primaryInitiator, true);
    }

    @GuardedBy("caller")
    protected final void add(final PrimaryInitiator primaryInitiator, final boolean activate) {
        LOG.debug("Adding primary initiator " + primaryInitiator);
        if (theLinks.isEmpty()) {
            // The first link registers the close listener.
            theClientSessions.addCloseListener(theSessionCloseListener);
        }
        final RemoteServerPrimaryLink link =
                theLinks.computeIfAbsent(
                        primaryInitiator.getName(),
                        k -> theLinkFactory.create(primaryInitiator, this));
        if (activate) {
            // An inactive manager schedules a full activation, which starts every link. An active
            // one starts just this link at once, with activation.
            if (! thisIsActive) {
                schedule(this::activate, 0);
            }
            else {
                requestStartLink(link, 0, true);
            }
        }
    }

    @Override
    public final synchronized boolean remove(final String name) {
        final RemoteServerPrimaryLink link = theLinks.remove(name);
        if (link != null) {
            LOG.debug("Removing primary initiator " + name);
            // Drops any pending start before closing, so a queued retry does not run for a removed
            // link.
            cancelStartLink(link);
            link.closeConnections();

            // Removing the last link makes the manager inactive, so the next add schedules a fresh
            // activation.
            if (theLinks.isEmpty()) {
                thisIsActive = false;
                theClientSessions.removeCloseListener(theSessionCloseListener);
            }
            return true;
        }
        return false;
    }

    /**
     * Test the status of a remote server.
     *
     * @param remoteServerName the name of the remote server
     * @return a Future containing the result of the check.
     */
    @Override
    public final synchronized CompletableFuture<CheckRemoteServerResult> check(final String remoteServerName) {
        LOG.trace("Check requested for " + remoteServerName);
        final RemoteServerPrimaryLink link = theLinks.get(remoteServerName);
        if (link != null) {
            return link.check();
        }
        else {
            // An unknown name returns a completed missing result without touching any link.
            return CompletableFuture.completedFuture(RemoteServerServicesImpl.CHECK_MISSING);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
            final InternalClient internalClient,
            final String serverName,
            final String requestId) {
        LOG.trace("Registering secondary acceptor for request " + requestId);
        final RemoteServerPrimaryLink link = theLinks.get(serverName);
        if (link != null) {
            return link.registerSecondaryAcceptor(internalClient, requestId);
        }
        else {
            final CompletableFuture<Void> cf = new CompletableFuture<>();
            // An unknown server name fails the future with ReverseConnectionException; the caller
            // receives it instead of an exception thrown here.
            cf.completeExceptionally(new ReverseConnectionException("Primary initiator " + serverName + " does not exist"));
            return cf;
        }
    }

    @Override
    public final synchronized void requestStartLink(
            final RemoteServerPrimaryLink link,
            final long after,
            final boolean activate) {
        LOG.trace("Request to start link " + link + " after " + after + "ms - activate=" + activate);
        if (thisIsActive) {
            final String serverName = link.getServerName();
            final Future<?> future = theLinkFutures.get(serverName);
            // An existing pending start wins: if a 5000 ms retry is pending, a 0 ms request from
            // check() is dropped and the retry stays.
            if (future == null) {
                if (after > 0) {
                    // Only delayed starts, which are retries, are logged at info level.
                    LOG.info("REMOTE_SERVER_PRIMARY_RETRYING", serverName, after);
                }
                theLinkFutures.put(serverName, schedule(() -> {
                    startLink(link, activate);
                }, after));
            }
        }
        else {
            LOG.trace("Cannot start link " + link + " as link manager not started");
        }
    }

    protected synchronized void startLink(final RemoteServerPrimaryLink link, final boolean activate) {
        LOG.trace("Starting link " + link + " activate=" + activate);
        if (thisIsActive) {
            // Removes this link's entry so the next requestStartLink can schedule again. The entry
            // is normally the running task itself, and cancel(false) does not interrupt it.
            final Future<?> future = theLinkFutures.remove(link.getServerName());
            if (future != null) {
                future.cancel(false);
            }
            link.startConnections(activate);
        }
        else {
            LOG.trace("Cannot start link " + link + " as link manager not started");
        }
    }

    @Override
    public final synchronized void cancelStartLink(final RemoteServerPrimaryLink link) {
        LOG.trace("Cancelling start link for " + link);
        final Future<?> future = theLinkFutures.remove(link.getServerName());
        if (future != null) {
            // cancel(true) may interrupt a start that is already running.
            future.cancel(true);
        }
    }

    @Override
    public final Future<?> schedule(final Runnable runnable, final long after) {
        // A zero delay uses submit, so the task is queued at once and not through the delayed
        // schedule.
        if (after == 0){
            // Submit it to get through the executor queue, ahead of any future retries.
            return theExecutor.submit(runnable);
        }
        return theExecutor.schedule(runnable, after, TimeUnit.MILLISECONDS);
    }

    protected final synchronized void forEachLink(final Consumer<RemoteServerPrimaryLink> consumer) {
        theLinks.values().forEach(consumer);
    }

    protected final synchronized boolean hasLinks() {
        return ! theLinks.isEmpty();
    }

    private synchronized void sessionClosed(final InternalClient internalClient) {
        // Runs under the manager monitor, so link and connection monitors are taken inside it, in
        // that order.
        theLinks.values().forEach(link -> link.sessionClosed(internalClient));
    }

    private final class SessionCloseListener implements BiConsumer<InternalClient, ClientCloseReason> {
        @Override
        public void accept(final InternalClient internalClient, final ClientCloseReason closeReason) {
            // The close reason is ignored; every closed session is forwarded to all links.
            sessionClosed(internalClient);
        }
    }
}
