/*
 * Samples the multiplexer's counters on a background schedule and logs warnings when it seems
 * stuck or never idle. start schedules run with a fixed delay and stop cancels it. Each run first
 * reads the multiplexer thread's stack and skips the sample entirely if that thread is waiting for
 * work. Otherwise run works out deltas against the previous sample, advances a ring of
 * HISTORY_LENGTH slots shared by five parallel arrays, and checks the warning conditions against
 * the oldest slot before overwriting it. Every method that touches this shared state holds the
 * instance monitor.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.math.DiffusionMath;
import com.dortaria.repackaged.jctools.queues.MpscBlockingConsumerArrayQueue;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Monitor to log information about the progress of the multiplexer.
 *
 */
@ThreadSafe
@SuppressWarnings("PMD.AvoidDollarSigns")
final class MultiplexerProgressMonitor implements Runnable, Startable {

    /**
     * This should always be a power of 2.
     */
    private static final int HISTORY_LENGTH =
            DiffusionMath.findNextPowerOfTwo(Integer.getInteger("diffusion.multiplexer_progress_history", 16));

    private static final Logger LOG = I18nLogger.getLogger(MultiplexerProgressMonitor.class);

    private final ScheduledExecutorService backgroundThreadPool;

    private final MultiplexerMonitorView multiplexerView;

    /**
     * Cycle count at the last non-idle sample. Skipped idle runs leave it unchanged, so their
     * cycles are added into the next sample's progress.
     */
    @GuardedBy("this")
    private long lastCycle = 0L;

    /**
     * The five history arrays form one ring indexed together. historyPosition is the newest sample
     * and the slot after it (wrapping) is the oldest. progressHistory stores per-sample deltas and
     * queueHistory raw sizes. The other three hold running totals that formatHistoryDelta
     * subtracts.
     */
    @GuardedBy("Array access guarded this")
    private final long[] progressHistory = new long[HISTORY_LENGTH];

    @GuardedBy("Array access guarded this")
    private final long[] eventsHistory = new long[HISTORY_LENGTH];

    @GuardedBy("Array access guarded this")
    private final long[] clientsHistory = new long[HISTORY_LENGTH];

    @GuardedBy("Array access guarded this")
    private final int[] queueHistory = new int[HISTORY_LENGTH];

    @GuardedBy("Array access guarded this")
    private final long[] idleHistory = new long[HISTORY_LENGTH];

    @GuardedBy("this")
    private int historyPosition = 0;

    /**
     * Assigned only in start, and stop dereferences it, so start must run before stop.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> task;

    /**
     * Serves as both the initial delay and the delay between runs. It also scales the time labels
     * in formatHistory.
     */
    private final long periodMillis;

    /**
     * No warnings are raised until the multiplexer's cycle count exceeds this.
     */
    private static final int WARMUP_CYCLES = 100;

    MultiplexerProgressMonitor(ScheduledExecutorService backgroundThreadPool,
                               MultiplexerMonitorView multiplexerView,
                               long periodMillis) {
        this.backgroundThreadPool = backgroundThreadPool;
        this.multiplexerView = multiplexerView;
        this.periodMillis = periodMillis;
    }

    @Override
    public synchronized void start() {
        // With a fixed delay, each run is timed from the end of the previous one, so runs never
        // pile up behind a slow one.
        task = backgroundThreadPool.scheduleWithFixedDelay(this, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        // false lets a run already in progress finish rather than interrupting it.
        task.cancel(false);
    }

    /**
     * Acts as modulo only because HISTORY_LENGTH is a power of two, and it also wraps negatives.
     * With 16 slots, mask(16) is 0 and mask(-1) is 15.
     */
    private static int mask(int i) {
        return i & (HISTORY_LENGTH - 1);
    }

    @Override
    public synchronized void run() {
        // Taken once and used both to detect idling and as the stack shown in any warning, so
        // warnings point at the multiplexer thread.
        StackTraceElement[] stackTrace = multiplexerView.getMultiplexerThread().getStackTrace();

        // Returning here before any field is written keeps a multiplexer that merely has no work
        // from being reported as stuck.
        if (isIdling(stackTrace)) {
            return;
        }

        final long cycle = multiplexerView.getCurrentCycle();
        final long events = multiplexerView.getEventsProcessed();
        final long clients = multiplexerView.getClientsProcessed();
        final int queue = multiplexerView.getEventQueueSize();
        final long idleCycles = multiplexerView.getIdleCycles();
        long last = lastCycle;
        // For example, if lastCycle is 500 and cycle is still 500, progress is 0, which after
        // warm-up triggers the stuck warning.
        long progress = cycle - last;
        lastCycle = cycle;

        // historyPosition has not moved yet, so this counts events since the last recorded sample.
        final long eventDelta = events - eventsHistory[historyPosition];

        if (LOG.isTraceEnabled()) {
            LOG.trace("{} cycle {}: {} cycles, {} idle cycles {} events, {} network ops since last trace; {} queued " +
                              "events.",
                    multiplexerView,
                    cycle,
                    progress,
                    idleCycles - idleHistory[historyPosition],
                    eventDelta,
                    clients - clientsHistory[historyPosition],
                    queue);
        }

        // After advancing, p is the oldest slot, HISTORY_LENGTH samples back. The checks below
        // read it before it is overwritten.
        int p = mask(historyPosition + 1);
        historyPosition = p;
        // Zero progress means the loop made no cycles. Otherwise, an idle count equal to the
        // oldest slot's means no idle cycle at all across the window; for example, 42 then and
        // still 42 now.
        if (cycle > WARMUP_CYCLES) {
            if (progress == 0L) {
                reportStuckMultiplexer(cycle, eventDelta, queue, stackTrace);
            } else if (idleCycles == idleHistory[p]) {
                reportVeryBusyMultiplexer(progress, idleCycles, events, clients, queue, stackTrace);
            }
        }

        // Overwrites the oldest slot, which now becomes the newest.
        progressHistory[p] = progress;
        eventsHistory[p] = events;
        clientsHistory[p] = clients;
        queueHistory[p] = queue;
        idleHistory[p] = idleCycles;
    }

    private void reportStuckMultiplexer(final long cycle,
                                        final long eventDelta,
                                        final int queue,
                                        StackTraceElement[] stackTrace) {
        // If we have reached warmup but no progress then
        // something has badly gone wrong.
        if (LOG.isWarnEnabled()) {
            // Passed as the final argument so SLF4J logs it as the throwable, printing the
            // multiplexer's stack.
            Exception e = new SlowProgress(stackTrace);

            LOG.warn("MULTIPLEXER_SLOW_PROGRESS_WARNING",
                    multiplexerView,
                    cycle,
                    eventDelta,
                    queue,
                    formatHistory(),
                    e);
        }
    }

    private void reportVeryBusyMultiplexer(final long progress,
                                           final long idleCycles,
                                           final long events,
                                           final long clients,
                                           final int queue,
                                           StackTraceElement[] stackTrace) {
        // If the number of idle cycles has not increased then the
        // multiplexer has had no idle time in the last total period.
        if (LOG.isWarnEnabled()) {
            Exception e = new VeryBusy(stackTrace);

            LOG.warn("MULTIPLEXER_VERY_BUSY_WARNING",
                    multiplexerView,
                    HISTORY_LENGTH,
                    periodMillis,
                    formatHistoryDelta(progress, idleCycles, events, clients, queue, mask(historyPosition - 1)),
                    formatHistory(),
                    e);
        }
    }

    /**
     * True when any frame's class name exactly equals either the blocking queue or the back-off
     * idle strategy, meaning the thread is waiting or backing off. Frames from nested classes of
     * either carry different names and do not match.
     */
    static boolean isIdling(StackTraceElement[] stackTrace) {
        for (StackTraceElement e: stackTrace) {
            if (e.getClassName().equals(MpscBlockingConsumerArrayQueue.class.getName())
                    || e.getClassName().equals(BackOffIdleStrategy.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format the history records as a string in order.
     *
     */
    private String formatHistory() {
        // Slot p is skipped because during a report it holds the oldest sample and serves only as
        // the baseline for the first entry. With 16 slots, p = 3 and a 1000 ms period, slots 4..15
        // then 0..2 are listed, oldest first, labelled -15000ms through -1000ms.
        int p = historyPosition;
        return IntStream.concat(IntStream.range(p + 1, HISTORY_LENGTH),
                                IntStream.range(0, p))
                .mapToObj(i -> {
                    int previous = mask(i - 1);
                    return (mask(i - p) - HISTORY_LENGTH) * periodMillis +"ms:+" +
                            formatHistoryDelta(progressHistory[i],
                                               idleHistory[i],
                                               eventsHistory[i],
                                               clientsHistory[i],
                                               queueHistory[i],
                                               previous);
                })
                .collect(Collectors.joining(" "));
    }

    private String formatHistoryDelta(final long progress,
                                      final long idleCyclesTotal,
                                      final long eventsTotal,
                                      final long clientsTotal,
                                      final int queue,
                                      final int previous) {
        // Yields "progress,+idle,+events,+clients,queue". The three totals are differenced against
        // slot previous, so idle 130 against 100 prints "+30".
        return progress + ",+" +
                (idleCyclesTotal - idleHistory[previous]) + ",+" +
                (eventsTotal - eventsHistory[previous]) + ",+" +
                (clientsTotal - clientsHistory[previous]) + ',' +
                queue;
    }

    /**
     * Exists only to carry the multiplexer thread's frames into a log record. The message is empty
     * and the stack trace is replaced.
     */
    private static class SlowProgress extends Exception {
        SlowProgress(StackTraceElement[] trace) {
            super("");
            setStackTrace(trace);
        }
    }

    /**
     * Same role as SlowProgress, for the very-busy warning.
     */
    private static class VeryBusy extends Exception {
        VeryBusy(StackTraceElement[] trace) {
            super("");
            setStackTrace(trace);
        }
    }
}
