package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A single thread responsible for coordinating access to all of the subscription trees. This thread represents a
 * performance limit as only one thread can be doing work on the subscription trees at any one time. It avoids
 * contention locks and minimises latency due to context switches.
 * <p>
 * The multiplexer processes {@link MultiplexerEvent events} and calls {@link #postProcess} after each iteration.
 * <p>
 * When idle, or when the forced idle processing time has passed, the multiplexer publishes the per-session-class
 * {@link SessionClassStatistics.MultiplexerSessionClassStatistics}, accumulates session and topic metrics and
 * flushes unregistrations.
 */
@NotThreadSafe
/* package */ final class ServerMultiplexerImpl
    extends LockFreeMultiplexer<ServerMultiplexerStateImpl>
    implements ServerMultiplexer, MultiplexerMonitorView {

    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerImpl.class);
    /**
     * Recording instructions share one long: a non-negative value asks recording to start for that
     * duration, -1 asks it to stop, and Long.MIN_VALUE means no instruction is pending. Durations
     * are never negative, so the two sentinels cannot be mistaken for a duration.
     */
    private static final long RECORD_EVENTS_INSTRUCTION_OFF = -1L;
    private static final long RECORD_EVENTS_INSTRUCTION_NULL = Long.MIN_VALUE;
    /**
     * Fraction of queue capacity at which standard-priority callers hit over-threshold handling.
     * The constructor truncates the product, e.g. capacity 1000 gives a threshold of 800.
     */
    private static final double THRESHOLD_RATIO =
        ConfigurationUtils.getDoubleSystemProperty("diffusion.multiplexer.priority.threshold", 0.8);
    /**
     * Interval between forced metric and unregistration passes while the multiplexer stays busy.
     * It is added directly to the recorder's time, so it uses the same units.
     */
    private static final int FORCE_IDLE_PROCESSING_TIMEOUT =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.multiplexer.forceIdleProcessing", 10000);

    // We store a copy of the given map's values as an array and use that directly for iteration in the
    // multiplexer thread.
    private final long blockingTimeoutMillis;
    private final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics;
    private final SessionClassStatistics.MultiplexerSessionClassStatistics[] allSessionClassStatistics;
    private final EventRecorder eventRecorder;
    /**
     * Keyed weakly so an entry goes once its SessionMetrics is otherwise unreachable. WeakHashMap
     * is not synchronised and is iterated on the multiplexer thread in accumulateSessionMetrics.
     */
    private final Map<SessionMetrics, MultiplexerSessionMetrics> sessionMetrics = new WeakHashMap<>();
    /**
     * Set only when iterating sessionMetrics fails and never cleared, so session metric
     * accumulation stops for the life of this multiplexer.
     */
    private boolean sessionMetricsDisabled;
    /**
     * Written by callers of startEventRecording and endEventRecording, then read and reset by the
     * multiplexer thread in postProcessEventRecorder.
     */
    private volatile long recordEventsInstruction = RECORD_EVENTS_INSTRUCTION_NULL;
    private static final VarHandle RECORD_EVENTS_INSTRUCTION;
    static {
        try {
            RECORD_EVENTS_INSTRUCTION = MethodHandles
                .lookup()
                .findVarHandle(ServerMultiplexerImpl.class, "recordEventsInstruction", long.class);
        } catch (final ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Opaque write: the long itself is written atomically and seen eventually, but no ordering is
     * imposed on other fields. Only this value is shared.
     */
    private void soRecordEventsInstruction(long v) {
        RECORD_EVENTS_INSTRUCTION.setOpaque(this, v);
    }

    /**
     * Factory method.
     *
     * @param sessionClassStatistics map of session configs to statistics
     * @param authorisation authorisation
     * @param subscriptionFilters subscription filters
     * @param multiplexerName multiplexer name
     * @param requestedCapacity requested capacity of the queue
     * @param threadPools server thread pools
     * @param latencyRecorder latencyRecorder
     * @param serviceLocator serviceLocator
     * @param branchMappingQuery branchMappingQuery
     * @param topicTree topicTree
     * @param diagnosticReporter diagnosticReporter
     * @param topicPartitioning the topic partitioning for this multiplexer
     *
     * @return multiplexer
     */
    public static ServerMultiplexerImpl create(
        final String multiplexerName,
        final int requestedCapacity,
        final ServerThreadPools threadPools,
        final MultiplexerRecorder latencyRecorder,
        final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics,
        final Authorisation authorisation,
        final OneWayServiceLocator serviceLocator,
        final SubscriptionFilters subscriptionFilters,
        final BranchMappingQuery branchMappingQuery,
        final TopicTree topicTree,
        final MultiplexerDiagnostics diagnosticReporter,
        final TopicPartitioning topicPartitioning) {
        return new ServerMultiplexerImpl(
            new ServerMultiplexerStatePadded(
                multiplexerName,
                latencyRecorder,
                authorisation,
                serviceLocator,
                subscriptionFilters,
                branchMappingQuery,
                topicTree,
                diagnosticReporter,
                topicPartitioning),
            requestedCapacity,
            threadPools.getBackgroundThreadPool(),
            sessionClassStatistics,
            MultiplexerManagerImpl.DEFAULT_BLOCKING_REQUEST_TIMEOUT,
            new EventRecorder());
    }

    /**
     * Constructor.
     * @param state state
     * @param requestedCapacity message queue size of the multiplexer
     * @param backgroundThreadPool background thread pool
     * @param sessionClassStatistics map of session configs to statistics
     * @param blockingTimeoutMillis blocking timeout in milliseconds
     * @param eventRecorder event recorder
     */
    /* package */ ServerMultiplexerImpl(
        ServerMultiplexerStateImpl state,
        int requestedCapacity,
        Executor backgroundThreadPool,
        Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics,
        long blockingTimeoutMillis,
        EventRecorder eventRecorder) {
        // Standard-priority threshold, truncated to an int, e.g. 1000 * 0.8 = 800.
        super(state, requestedCapacity, (int) (requestedCapacity * THRESHOLD_RATIO), backgroundThreadPool, false);
        // Snapshot of the map's values for publishing. Entries added to the map later are not
        // published, though getSessionClassStatistics reads the live map.
        allSessionClassStatistics = sessionClassStatistics
            .values()
            .toArray(new SessionClassStatistics.MultiplexerSessionClassStatistics[0]);
        this.sessionClassStatistics = sessionClassStatistics;
        this.eventRecorder = eventRecorder;
        this.blockingTimeoutMillis = blockingTimeoutMillis;
    }

    @Override
    protected void handleQueueOverThreshold(MultiplexerEvent<MultiplexerState> event, int standardThreshold) {
        final int revisedThreshold;
        // Only STANDARD callers get the reduced threshold. Every other priority is measured
        // against full capacity, so its events are not treated as over threshold until the queue
        // is full.
        switch (MultiplexerCallerPriority.get()) {
            case STANDARD:
                revisedThreshold = standardThreshold;
                break;
            default:
                revisedThreshold = capacity();
                break;
        }
        super.handleQueueOverThreshold(event, revisedThreshold);
    }

    @Override
    public void dispatchInNonMultiplexerThread(Runnable runnable) {
        // On the multiplexer thread, the runnable is handed to another thread and runs at HIGH
        // priority, so events it enqueues use the full-capacity threshold. The finally block
        // restores STANDARD even if the runnable throws. Off the multiplexer thread it runs inline
        // at the caller's current priority.
        if (isMultiplexerThread()) {
            Runnable highPriorityRunnable = () -> {
                try {
                    MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
                    runnable.run();
                } finally {
                    MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
                }
            };
            super.dispatchInNonMultiplexerThread(highPriorityRunnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public <R> R evaluate(Function<? super ServerMultiplexerState, ? extends R> function)
        throws MultiplexerBlockedException, MultiplexerStoppedException {
        return blockForResult(evaluateAsync(function), blockingTimeoutMillis);
    }

    /**
     * Asynchronously evaluate a function for a result on the multiplexer thread using the multiplexer state.
     *
     * @param function function to evaluate on the multiplexer thread
     * @param <R> result type
     *
     * @return future completed with the result of the function
     */
    @Override
    public <R> CompletableFuture<R> evaluateAsync(
        Function<? super ServerMultiplexerState, ? extends R> function) {
        // Must not run on the multiplexer thread: the event can only be processed by that thread,
        // so evaluate would block until its timeout.
        assert !isMultiplexerThread();
        EventCompletableFuture<R> result = new EventCompletableFuture<>(function);
        enqueueEvent(result);
        return result;
    }

    /**
     * A completable future that implements the {@link CancellableMultiplexerEvent} interface.
     *
     * @param <R> result type
     */
    private static final class EventCompletableFuture<R>
        extends CompletableFuture<R>
        implements CancellableMultiplexerEvent<ServerMultiplexerState> {

        private final Function<? super ServerMultiplexerState, ? extends R> function;

        EventCompletableFuture(Function<? super ServerMultiplexerState, ? extends R> function) {
            this.function = function;
        }

        @Override
        public void handleEvent(ServerMultiplexerState state) {
            // The future completes with whatever the function returns on the multiplexer thread,
            // including null, or with what it throws, which is still reported as a failed event.
            try {
                complete(function.apply(state));
            } catch (final RuntimeException e) {
                completeExceptionally(e);
                throw e;
            }
        }

        @Override
        public void cancel() {
            // A discarded event cancels the future, and blockForResult reports that as
            // MultiplexerStoppedException.
            cancel(false);
        }
    }

    /**
     * Blocks up to the given timeout for the result of the completable future, converting {@link TimeoutException}
     * to a {@link MultiplexerBlockedException} and {@link CancellationException} or {@link ExecutionException} to a
     * {@link MultiplexerStoppedException}
     *
     * @param result completed future on which to block
     * @param timeoutMillis blocking timeout in milliseconds
     * @param <R> result type
     *
     * @return result
     *
     * @throws MultiplexerBlockedException if the timeout expires before the result is returned
     * @throws MultiplexerStoppedException if the future is cancelled or completes exceptionally
     */
    /* package */ static <R> R blockForResult(CompletableFuture<R> result, long timeoutMillis)
        throws MultiplexerBlockedException, MultiplexerStoppedException {
        try {
            // An ExecutionException here means the future completed exceptionally.
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (final TimeoutException e) {
            LOG.warn("MULTIPLEXER_BLOCKING_OPERATION_TIMEOUT", timeoutMillis, e);
            throw new MultiplexerBlockedException(e);
        } catch (final CancellationException | ExecutionException e) {
            throw new MultiplexerStoppedException(e);
        } catch (final InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Gets the multiplexer session class statistics associated with a specific connector.
     *
     * @param connectorConfig connector config
     * @return multiplexer session class statistics for the session class
     */
    @Override
    public SessionClassStatistics.MultiplexerSessionClassStatistics getSessionClassStatistics(
        final SessionConfig connectorConfig) {
        return sessionClassStatistics.get(connectorConfig);
    }

    /**
     * Called by the base class after processing events. Updates the event recording state and, when idle or once
     * the forced idle processing time has passed, accumulates metrics and flushes unregistrations.
     *
     * @param idle true if the multiplexer is idle
     * @param recorder latency tracker
     *
     * @return time until forced processing is needed, or {@link Long#MAX_VALUE}
     */
    @Override
    protected long postProcess(boolean idle, MultiplexerRecorder recorder) {
        // Same clock as forcedIdleProcessingTime; the deadline is computed from this value.
        long now = recorder.getLastTime();
        postProcessEventRecorder(now);
        ServerMultiplexerStateImpl multiplexerState = getMultiplexerState();
        // forcedIdleProcessingTime starts at 0, so the first call with a positive time always runs
        // this pass.
        if (idle || now > forcedIdleProcessingTime) {
            accumulateMetrics(multiplexerState);
            multiplexerState.flushUnregistrations();
            forcedIdleProcessingTime = now + FORCE_IDLE_PROCESSING_TIMEOUT;
        } else {
            // While busy, a wake-up is requested only if unregistrations are pending. The deadline
            // has not passed here, so the result is non-negative, e.g. deadline 15000, now 12000
            // gives 3000.
            if (multiplexerState.hasUnflushedUnregistrations()) {
                return forcedIdleProcessingTime - now;
            }
        }
        // Long.MAX_VALUE means no forced processing is needed.
        return Long.MAX_VALUE;
    }

    private long forcedIdleProcessingTime = 0L;

    private void postProcessEventRecorder(long now) {
        // Each instruction is reset to NULL before it is acted on, so it is applied only once.
        long ri = (long) RECORD_EVENTS_INSTRUCTION.getOpaque(this);
        // A non-negative value is the recording duration passed to startEventRecording.
        if (ri >= 0L) {
            // Event recording will start.
            soRecordEventsInstruction(RECORD_EVENTS_INSTRUCTION_NULL);
            eventRecorder.start(now, ri);
        } else if (ri == RECORD_EVENTS_INSTRUCTION_OFF) {
            // Event recording is stopping.
            soRecordEventsInstruction(RECORD_EVENTS_INSTRUCTION_NULL);
            eventRecorder.end(now);
        } else {
            assert ri == RECORD_EVENTS_INSTRUCTION_NULL : ri;

            // No event recording state change. An active event recording might time out.
            eventRecorder.endIfFinished(now);
        }
    }

    /**
     * Publishes session class statistics, accumulates session metrics unless disabled, and accumulates topic
     * metrics.
     *
     * @param multiplexerState multiplexer state instance
     */
    private void accumulateMetrics(ServerMultiplexerStateImpl multiplexerState) {
        // Every session class snapshot taken at construction is published on each pass, whether or
        // not it saw traffic.
        for (final SessionClassStatistics.MultiplexerSessionClassStatistics shard : allSessionClassStatistics) {
            shard.publish();
        }
        if (!sessionMetricsDisabled) {
            accumulateSessionMetrics();
        }
        multiplexerState.accumulateTopicMetrics();
    }

    @SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
    private void accumulateSessionMetrics() {
        Iterator<Map.Entry<SessionMetrics, MultiplexerSessionMetrics>> iterator = sessionMetrics.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<SessionMetrics, MultiplexerSessionMetrics> e;
            try {
                e = iterator.next();
            } catch (NullPointerException npe) {
                LOG.error("UNEXPECTED_ERROR", "WeakHashMap iteration failed", npe);
                sessionMetricsDisabled = true;
                return;
            }
            MultiplexerSessionMetrics collected = e.getValue();
            e.getKey().updateOutboundMessages(
                collected.getOutboundMessages(),
                collected.getOutboundBilledMessages(),
                collected.getOutboundBytes());
            // Cleared after the transfer, so each pass reports only the counts since the previous
            // pass.
            collected.clear();
        }
    }

    int getNumberOfClients() {
        return getMultiplexerState().getClientCount();
    }

    @Override
    public Thread getMultiplexerThread() {
        return getThread();
    }

    @Override
    public long getCurrentCycle() {
        return getMultiplexerState().getMultiplexerRecorder().getCycle();
    }

    @Override
    public long getEventsProcessed() {
        return getMultiplexerState().getMultiplexerRecorder().getEventsProcessed();
    }

    @Override
    public long getClientsProcessed() {
        return getMultiplexerState().getMultiplexerRecorder().getClientsProcessed();
    }

    @Override
    public long getIdleCycles() {
        return getMultiplexerState().getMultiplexerRecorder().getIdleCycles();
    }

    @Override
    protected void processEvent(MultiplexerEvent<MultiplexerState> event) {
        // Read once, so the recording check and the recordEvent call use the same recorder.
        EventRecorder er = this.eventRecorder;
        // nanoTime is called only while recording, so the normal path carries no timing cost.
        if (er.isRecording()) {
            recordEvent(er, event);
        } else {
            super.processEvent(event);
        }
    }

    @Override
    protected void handleEventProcessingException(Exception e) {
        // Report the failure to the multiplexer state
        getMultiplexerState().handleMultiplexerFailure(e);
    }

    private void recordEvent(EventRecorder er, MultiplexerEvent<MultiplexerState> event) {
        long start = System.nanoTime();
        super.processEvent(event);
        long time = System.nanoTime() - start;
        er.recordEvent(event, time);
    }

    /**
     * Starts collecting event timings.
     *
     * @param duration duration to record
     */
    /* package */ void startEventRecording(long duration) {
        // The duration must be non-negative. A value of -1 would be read as a stop instruction.
        soRecordEventsInstruction(duration);
        wakeUp();
    }

    /**
     * Stops collecting event timings.
     */
    /* package */ void endEventRecording() {
        soRecordEventsInstruction(RECORD_EVENTS_INSTRUCTION_OFF);
        wakeUp();
    }

    private void wakeUp() {
        // A no-op event makes the multiplexer thread wake and run postProcess, which applies the
        // pending instruction.
        enqueueEvent(ServerMultiplexerImpl::triggerProcessing);
    }

    private static void triggerProcessing(MultiplexerState s) {
        // do nothing
    }

    /**
     * Obtains per-session metrics instance.
     *
     * @param metrics session metrics
     * @return MultiplexerSessionMetrics
     */
    @Override
    public MultiplexerSessionMetrics multiplexerSessionMetricsFor(SessionMetrics metrics) {
        // One MultiplexerSessionMetrics per SessionMetrics, created on first request and reused
        // afterwards.
        return sessionMetrics.computeIfAbsent(metrics, x -> new MultiplexerSessionMetrics());
    }
}
