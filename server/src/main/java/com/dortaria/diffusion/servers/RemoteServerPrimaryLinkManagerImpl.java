package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The implementation of the {@link RemoteServerPrimaryLinkManager}. This
 * manager keeps a link for each primary initiator and schedules their
 * connections.
 */
@ThreadSafe
public class RemoteServerPrimaryLinkManagerImpl implements RemoteServerPrimaryLinkManager,
    RemoteServerPrimaryScheduler {
    private static final Logger LOG = I18nLogger.getLogger(RemoteServerPrimaryLinkManagerImpl.class);

    private final ScheduledExecutorService theExecutor;
    private final ClientSessions theClientSessions;
    private final SessionCloseListener theSessionCloseListener;
    private final RemoteServerPrimaryLinkFactory theLinkFactory;

    @GuardedBy("this")
    private final Map<String, RemoteServerPrimaryLink> theLinks = new HashMap<>();
    @GuardedBy("this")
    private final Map<String, Future<?>> theLinkFutures = new HashMap<>();
    @GuardedBy("this")
    private boolean thisIsActive = false;
    @GuardedBy("this")
    private final AtomicBoolean thisIsClosing = new AtomicBoolean(false);
    @GuardedBy("this")
    private Future<?> theRetryActivateFuture = null;

    public RemoteServerPrimaryLinkManagerImpl(ConnectorManager connectorManager,
                                              ClientSessions clientSessions,
                                              CommonThreadPools serverThreadPools,
                                              NetworkContextPool networkContexts,
                                              InternalServerConfig serverConfig,
                                              ReversePrimaryConnector reverseConnector,
                                              LicenceQuery licence) {
        this(
            new RemoteServerPrimaryLinkFactoryImpl(
                connectorManager,
                networkContexts,
                serverConfig,
                reverseConnector,
                licence
            ),
            clientSessions,
            serverThreadPools.getBackgroundThreadPool()
        );
    }

    RemoteServerPrimaryLinkManagerImpl(
        RemoteServerPrimaryLinkFactory linkFactory,
        ClientSessions clientSessions,
        ScheduledExecutorService executor) {

        theLinkFactory = linkFactory;
        theClientSessions = clientSessions;
        theExecutor = executor;
        theSessionCloseListener = new SessionCloseListener();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Only the first call does anything; later calls see the flag already set. The flag is set
        // before taking the lock, so synchronized methods that run afterwards see it and return
        // early.
        if (thisIsClosing.compareAndSet(false, true)) {
            LOG.trace("Stopping");
            synchronized (this) {
                cancelOutstandingFutures();
                // Copy the names first, because remove() changes theLinks and iterating its key
                // set directly would throw ConcurrentModificationException.
                final List<String> linkNames = new ArrayList<>(theLinks.keySet());
                // remove() is synchronized on this, so the call re-enters the lock already held.
                // It also drops the close listener when the last link goes.
                linkNames.forEach(this::remove);
            }
        }
    }

    /**
     * @return whether this manager is closing.
     */
    protected final boolean closing() {
        return thisIsClosing.get();
    }

    @Override
    public synchronized void load(List<RemoteServers.PrimaryInitiator> primaryInitiators) {
        if (!thisIsClosing.get()) {
            LOG.debug("Loading primary initiators");

            for (final RemoteServers.PrimaryInitiator primaryInitiator : primaryInitiators) {
                // A duplicate name keeps its existing link; the factory is called only for names
                // not yet present.
                add(primaryInitiator, false);
            }

            if (!theLinks.isEmpty()) {
                // The link futures will be created after the activate call
                schedule(this::activate, 0);
            }
        }
    }

    /**
     * Activate this remote server manager and start connecting to any
     * primaries.
     */
    protected synchronized void activate() {
        if (thisIsClosing.get()) {
            return;
        }

        LOG.trace("Request to activate all links");

        if (!thisIsActive) {
            // While not ready, activation is retried every 1000 ms until isReadyToStart() returns
            // true or the manager closes.
            if (!isReadyToStart()) {
                LOG.trace("Deferring activation for 1 second");

                // At most one retry is pending at a time; repeated activate calls while deferred
                // do not stack retries.
                if (theRetryActivateFuture == null) {
                    theRetryActivateFuture = schedule(this::retryActivate, 1000);
                }
                return;
            }

            LOG.trace("Primary link manager started");
            thisIsActive = true;
        }

        // Drops any pending per-link starts and retries, so the startConnections calls below are
        // the only starts in progress.
        cancelOutstandingFutures();

        forEachLink(link -> link.startConnections(true));

        LOG.trace("Activated");
    }

    /**
     * Retry activation.
     */
    final synchronized void retryActivate() {
        LOG.trace("Retrying activation");
        // Cleared before activate() so that, if still not ready, activate() can schedule the next
        // retry.
        theRetryActivateFuture = null;
        activate();
    }

    /**
     * Override so that subclasses can wait for their services before
     * activating remote server relationships.
     *
     * @return whether this remote server manager is ready to start
     */
    protected boolean isReadyToStart() {
        return true;
    }

    /**
     * Deactivate this remote server manager, i.e. stop connecting to any
     * primaries (all links).
     */
    protected synchronized void deactivate() {
        if (thisIsClosing.get()) {
            return;
        }

        LOG.trace("Deactivating");
        thisIsActive = false;

        cancelOutstandingFutures();

        forEachLink(
            link -> link.deactivate());
    }

    /**
     * Cancel any outstanding futures.
     */
    @GuardedBy("caller")
    private void cancelOutstandingFutures() {
        LOG.trace("Cancelling futures");

        for (final Future<?> future : theLinkFutures.values()) {
            // cancel(true) may interrupt a task that is already running, not just one waiting to
            // run.
            future.cancel(true);
        }
        theLinkFutures.clear();

        if (theRetryActivateFuture != null) {
            theRetryActivateFuture.cancel(true);
            theRetryActivateFuture = null;
        }
    }

    @Override
    public synchronized void add(RemoteServers.PrimaryInitiator primaryInitiator) {
        add(primaryInitiator, true);
    }

    /**
     * Add a primary initiator.
     *
     * @param primaryInitiator the details of the primary initiator
     * @param activate {@code true} if this manager is to be activated, or
     * the link started, after adding the link
     */
    @GuardedBy("caller")
    protected final void add(RemoteServers.PrimaryInitiator primaryInitiator, boolean activate) {
        if (thisIsClosing.get()) {
            return;
        }

        LOG.debug("Adding primary initiator {}", primaryInitiator);

        // The listener is registered when the first link is added. remove() unregisters it when
        // the last link goes, so it is registered at most once.
        if (theLinks.isEmpty()) {
            // Listen for closing sessions so that primary links can be
            // notified
            theClientSessions.addCloseListener(theSessionCloseListener);
        }

        final RemoteServerPrimaryLink link =
            theLinks.computeIfAbsent(
                primaryInitiator.getName(),
                k -> theLinkFactory.create(primaryInitiator, this));

        if (activate) {
            // If the manager is not active, activate() later starts every link, including this
            // one, so no per-link start is scheduled here.
            if (!thisIsActive) {
                // The link futures will be created after the activate call
                schedule(this::activate, 0);
            }
            else {
                doRequestStartLink(link, 0, true);
            }
        }
    }

    @Override
    public final synchronized boolean remove(String name) {
        final RemoteServerPrimaryLink link = theLinks.remove(name);

        if (null != link) {
            LOG.debug("Removing primary initiator {}", name);

            // Cancel any scheduled connection attempt
            doCancelStartLink(link);

            link.closeConnections();

            // With no links left the manager becomes inactive, so the next add() goes through
            // activate() again.
            if (theLinks.isEmpty()) {
                thisIsActive = false;
                theClientSessions.removeCloseListener(theSessionCloseListener);
            }

            return true;
        }

        return false;
    }

    @Override
    public final synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(
        String remoteServerName,
        boolean retry) {

        LOG.trace("Check requested for {}", remoteServerName);

        final RemoteServerPrimaryLink link = theLinks.get(remoteServerName);
        if (null != link) {
            return link.check(retry);
        }
        else {
            // An unknown name is reported as a missing server rather than as a failed future.
            return CompletableFuture.completedFuture(RemoteServerServicesImpl.CHECK_MISSING);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
            InternalClient internalClient,
            String serverName,
            String requestId) {

        LOG.trace("Registering secondary acceptor for request {}", requestId);
        final RemoteServerPrimaryLink link = theLinks.get(serverName);
        if (null != link) {
            return link.registerSecondaryAcceptor(internalClient, requestId);
        }
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        cf.completeExceptionally(
            new ReverseConnectionException("Primary initiator " + serverName + " does not exist"));
        return cf;
    }

    @Override
    public final void requestStartLink(RemoteServerPrimaryLink link, long after, boolean activate) {
        // The caller never takes this manager's lock. doRequestStartLink runs later on an executor
        // thread.
        schedule(() -> doRequestStartLink(link, after, activate), 0);
    }

    private synchronized void doRequestStartLink(RemoteServerPrimaryLink link, long after, boolean activate) {
        LOG.trace("Request to start link {} after {}ms - activate={}", link, after, activate);

        if (!thisIsClosing.get() && thisIsActive) {
            final String serverName = link.getServerName();

            // Check that there is no scheduled connection attempt for this
            // server connection
            Future<?> future = theLinkFutures.get(serverName);

            // At most one pending start per server name. A request made while one is pending is
            // dropped, including its delay.
            if (future == null) {
                if (after > 0) {
                    LOG.info(
                        "REMOTE_SERVER_PRIMARY_RETRYING",
                        serverName, after);
                }

                theLinkFutures.put(
                    serverName,
                    schedule(() -> startLink(link, activate), after));
            }
        }
        else {
            LOG.trace("Cannot start link {} as link manager not started", link);
        }
    }

    /**
     * Start a new link and try to connect to the primary.
     *
     * @param link the link to start
     * @param activate a link will only connect if the primary initiator's
     * parent remote server is active
     */
    protected synchronized void startLink(
        RemoteServerPrimaryLink link,
        boolean activate) {

        LOG.trace("Starting link {} activate={}", link, activate);

        if (!thisIsClosing.get() && thisIsActive) {
            // This entry is normally the future of the task now running. cancel(false) does not
            // interrupt the current thread, and removing the entry lets the next request schedule
            // again.
            final Future<?> future = theLinkFutures.remove(link.getServerName());
            if (future != null) {
                future.cancel(false);
            }

            link.startConnections(activate);
        }
        else {
            LOG.trace("Cannot start link {} as link manager not started", link);
        }
    }

    @Override
    public final void requestCancelStartLink(RemoteServerPrimaryLink link) {
        schedule(() -> doCancelStartLink(link), 0);
    }

    private synchronized void doCancelStartLink(RemoteServerPrimaryLink link) {
        LOG.trace("Cancelling start link for {}", link);

        final Future<?> future = theLinkFutures.remove(link.getServerName());
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Schedules the given runnable to be run after the provided delay. If no
     * delay provided the runnable is submitted to the executor to run as soon
     * as possible.
     *
     * @param runnable to schedule
     * @param after delay in ms
     * @return a future for the scheduled runnable
     */
    @Override
    public final Future<?> schedule(Runnable runnable, long after) {
        // Delay 0 submits for immediate execution. ScheduledExecutorService treats a negative
        // delay as no delay.
        if (after == 0) {
            return theExecutor.submit(runnable);
        }
        else {
            return theExecutor.schedule(runnable, after, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Perform an action with each remote server primary link.
     *
     * @param consumer the action to perform
     */
    protected final synchronized void forEachLink(
        Consumer<RemoteServerPrimaryLink> consumer) {

        // The consumer runs while holding this manager's lock.
        theLinks.values().forEach(consumer);
    }

    /**
     * @return {@code true} if there are any links.
     */
    @GuardedBy("caller")
    protected final boolean hasLinks() {
        return !theLinks.isEmpty();
    }

    /**
     * Notifies the links when a session closes.
     */
    private final class SessionCloseListener
        implements BiConsumer<InternalClient, ClientCloseReason> {

        @Override
        public void accept(InternalClient internalClient, ClientCloseReason closeReason) {
            // Runs on whichever thread closes the session and takes this manager's lock.
            sessionClosed(internalClient);
        }
    }

    /**
     * Called when a session closes.
     *
     * @param internalClient the session that is closing
     */
    final synchronized void sessionClosed(InternalClient internalClient) {
        if (!thisIsClosing.get()) {
            theLinks.values().forEach(
                    link -> link.sessionClosed(internalClient));
        }
    }

}
