/*
 * Keeps one active collector out of the list created at start, and caches every snapshot before
 * trying to deliver it. The first sendSnapshot opens a session on the current collector; later
 * calls push the cache only after collectorActive has reported that collector connected.
 * collectorLost either schedules a reopen after the backoff delay or, when the policy returns -1,
 * moves round-robin to the next collector, and callbacks naming another index are ignored. The
 * grace checker runs whenever no collector is connected. close stops further sends and shuts the
 * provider thread after the final snapshot is sent, or at once if nothing is connected.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.TimeUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Connects to collectors.
 *
 * Attempts to maintain a single connection to a single collector. If the
 * collector is not available then snapshots will be cached until a
 * connection can be established or another collector is tried.
 */
@ThreadSafe
class UsageProviderCollectorLink
    implements UsageProviderLink, UsageProviderCollectorListener {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderCollectorLink.class);

    private final UsageProviderCollectorsFactory theCollectorsFactory;
    /**
     * Written by start; theCurrentCollector stays null until then, so start must run before
     * sendSnapshot.
     */
    private List<UsageProviderCollector> theCollectors;
    private final UsageProviderSnapshotCache theCache;
    private final UsageProviderGraceChecker theGraceChecker;
    private final UsageProviderBackoffPolicy theBackoffPolicy;
    /**
     * Index of the current collector; listener callbacks are matched against it.
     */
    @GuardedBy("this") private int theCollectorIndex = 0;
    @GuardedBy("this") private UsageProviderCollector theCurrentCollector;
    @GuardedBy("this") private final AtomicBoolean isCollectorConnected =
        new AtomicBoolean(false);
    /**
     * Set by the first sendSnapshot, so no session is opened until there is something to send.
     */
    @GuardedBy("this") private final AtomicBoolean thisIsRunning =
        new AtomicBoolean(false);
    /**
     * Once set, no session or send is started and lost collectors are not retried.
     */
    @GuardedBy("this") private boolean thisIsClosing = false;
    @GuardedBy("this") private UsageProviderThread theProviderThread = null;

    /**
     * Constructor.
     *
     * @param collectorsFactory collectors factory.
     * @param cache the cache of snapshots.
     * @param graceChecker the grace period checker.
     * @param backoffPolicy the backoff policy.
     */
    UsageProviderCollectorLink(
        UsageProviderCollectorsFactory collectorsFactory,
        UsageProviderSnapshotCache cache,
        UsageProviderGraceChecker graceChecker,
        UsageProviderBackoffPolicy backoffPolicy) {

        theCollectorsFactory = collectorsFactory;
        theCache = cache;
        theGraceChecker = graceChecker;
        theBackoffPolicy = backoffPolicy;
    }

    @Override
    public final synchronized void start() {
        // Each start creates a fresh provider thread, which all collectors share.
        theProviderThread = new UsageProviderThreadImpl();
        theCollectors =
            Collections.unmodifiableList(
                theCollectorsFactory.createCollectors(
                    this,
                    theProviderThread));
        theCurrentCollector = theCollectors.get(0);
        theGraceChecker.startChecking();
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        // Cached outside the lock and before any checks, so a snapshot arriving during a
        // disconnect is held until a connection exists.
        theCache.add(snapshot);

        synchronized (this) {
            if (!thisIsClosing) {
                if (thisIsRunning.compareAndSet(false, true)) {
                    theCurrentCollector.openSession();
                }
                else if (isCollectorConnected.get()) {
                    theCurrentCollector.sendAll();
                }
            }
        }
        // Completes immediately; delivery happens later.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public final synchronized void collectorActive(int index) {
        // Notifications from a collector that is no longer current are only logged.
        if (index == theCollectorIndex) {
            theGraceChecker.stopChecking();
            theBackoffPolicy.reset();

            isCollectorConnected.set(true);
            theCurrentCollector.sendAll();
        }
        else {
            LOG.debug(
                "Collector active notified for collector that is not current");
        }
    }

    @Override
    public final synchronized void collectorLost(int index, String message) {
        if (thisIsClosing) {
            return;
        }
        if (index == theCollectorIndex) {
            if (thisIsRunning.get()) {
                theGraceChecker.startChecking();
                isCollectorConnected.set(false);
                long backoff = theBackoffPolicy.nextBackoff();
                if (backoff == -1) {
                    // Backed off for so long it should switch to another
                    // collector.
                    theCollectorIndex =
                        (theCollectorIndex < theCollectors.size() - 1) ?
                            theCollectorIndex + 1 :
                            0;
                    theCurrentCollector = theCollectors.get(theCollectorIndex);
                    theBackoffPolicy.reset();
                    theCurrentCollector.openSession();
                }
                else {
                    String timeString =
                        TimeUtils.millisecondsToTimeString(
                                backoff * 1000L);
                    LOG.info(
                        "USAGE_PROVIDER_RETRYING",
                        theCurrentCollector,
                        timeString);

                    theCurrentCollector.scheduleOpenSession(backoff);
                }
            }
        }
        else {
            LOG.debug("Collector lost notified for collector that is not current");
        }
    }

    /**
     * The grace checker is closed first, and a second call does nothing further. When connected,
     * the collector's close future is returned and the thread closes once it completes; otherwise
     * the thread closes at once and a completed future is returned.
     */
    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        theGraceChecker.close();
        synchronized (this) {
            if (!thisIsClosing) {
                thisIsClosing = true;
                if (thisIsRunning.compareAndSet(true, false)) {
                    if (isCollectorConnected.get()) {
                        CompletableFuture<Void> cf =
                            theCurrentCollector.close(snapshot);
                        cf.whenComplete((r, ex) -> closeThread());
                        return cf;
                    }
                    else {
                        closeThread();
                    }
                }
                else if (theProviderThread != null) {
                    closeThread();
                }
            }
        }
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    private void closeThread() {
        theProviderThread.close();
    }

}
