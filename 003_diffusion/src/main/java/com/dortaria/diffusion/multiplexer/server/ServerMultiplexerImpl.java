/*
 * Runs the server's event loop on top of LockFreeMultiplexer, holding ServerMultiplexerStateImpl.
 * Other threads call evaluate, which enqueues an EventCompletableFuture, and blocks with a timeout
 * until the multiplexer thread applies the function to the state. In the postProcess hook it
 * publishes session-class statistics and consumes any event-recording instruction left in an
 * atomic field by startEventRecording or endEventRecording. It then pushes and clears outbound
 * metrics and accumulates topic metrics. Finally it flushes unregistrations when idle or past a
 * deadline, returning the time left until that deadline. It also implements
 * MultiplexerMonitorView, supplying the counters that MultiplexerProgressMonitor samples.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics.MultiplexerSessionClassStatistics;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Server multiplexer.
 *
 */
@NotThreadSafe
final class ServerMultiplexerImpl extends LockFreeMultiplexer<ServerMultiplexerStateImpl> implements ServerMultiplexer,
    MultiplexerMonitorView {
    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerImpl.class);

    /**
     * NULL means nothing is pending and OFF ends recording. Any value of zero or more is a
     * duration passed to EventRecorder.start. Other negative values fall through to endIfFinished,
     * just like NULL.
     */
    private static final long RECORD_EVENTS_INSTRUCTION_OFF = -1L;
    private static final long RECORD_EVENTS_INSTRUCTION_NULL = Long.MIN_VALUE;

    /**
     * Added to the recorder's last time to set the deadline for flushing unregistrations while the
     * multiplexer stays busy.
     */
    private static final int FORCE_IDLE_PROCESSING_TIMEOUT =
            Integer.getInteger("diffusion.multiplexer.forceIdleProcessing", 10 * 1000);

    private final long blockingTimeoutMillis;
    private final Map<SessionConfig, MultiplexerSessionClassStatistics> sessionClassStatistics;
    /**
     * Copied once from the map's values at construction. Shards added to the map later are not
     * published by postProcess.
     */
    private final MultiplexerSessionClassStatistics[] allSessionClassStatistics;
    private final EventRecorder eventRecorder;

    /**
     * Keys are held weakly, so an entry disappears once its SessionMetrics is unreachable
     * elsewhere. The global metrics entry is seeded in the constructor.
     */
    private final Map<SessionMetrics, MultiplexerSessionMetrics> metrics = new WeakHashMap<>();

    /**
     * Any thread may write this, and postProcess consumes it with getAndSet. Only the latest write
     * survives: startEventRecording(5000) then endEventRecording before a pass leaves just OFF.
     */
    private volatile long recordEventsInstruction = RECORD_EVENTS_INSTRUCTION_NULL;
    private static final AtomicLongFieldUpdater<ServerMultiplexerImpl> RECORD_EVENTS_INSTRUCTION =
        AtomicLongFieldUpdater.newUpdater(ServerMultiplexerImpl.class, "recordEventsInstruction");

    private void soRecordEventsInstruction(long v) {
        RECORD_EVENTS_INSTRUCTION.lazySet(this, v);
    }

    /**
     * Starts at 0, so the first pass with a positive time flushes unregistrations straight away.
     */
    private long forcedIdleProcessingTime = 0L;


    /**
     * Uses the pool's background executor, DEFAULT_BLOCKING_REQUEST_TIMEOUT as the evaluate
     * timeout, and a fresh EventRecorder.
     */
    public static ServerMultiplexerImpl create(
            String multiplexerName,
            int qSize,
            ServerThreadPools threadPools,
            MultiplexerRecorder latencyRecorder,
            Map<SessionConfig, MultiplexerSessionClassStatistics> sessionClassStatistics,
            Authorisation authorisation,
            OneWayServiceLocator serviceLocator,
            SubscriptionFilters subscriptionFilters,
            SessionMetrics globalSessionMetrics,
            BranchMappingQuery branchMappingQuery,
            TopicTree topicTree,
            MultiplexerDiagnostics diagnosticReporter) {
        return new ServerMultiplexerImpl(
                new ServerMultiplexerStateImpl(
                        multiplexerName,
                        latencyRecorder,
                        authorisation,
                        serviceLocator,
                        subscriptionFilters,
                        branchMappingQuery,
                        topicTree,
                        diagnosticReporter),
                qSize,
                threadPools.getBackgroundThreadPool(),
                sessionClassStatistics,
                MultiplexerManagerImpl.DEFAULT_BLOCKING_REQUEST_TIMEOUT,
                new EventRecorder(),
                globalSessionMetrics);
    }

    /**
     * Constructor.
     * @param state state implementation for this multiplexer.
     * @param qSize queue size for the event queue.
     * @param backgroundThreadPool thread pool to use for scheduling background work like scheduled tasks.
     * @param sessionClassStatistics session message statistics shards indexed by sessionConfig.
     * @param blockingTimeoutMillis Number of milliseconds to block before giving up.
     * @param eventRecorder The {@link EventRecorder} to use for event recording.
     * @param globalSessionMetrics session metrics that always receive this multiplexer's outbound metrics.
     */
    ServerMultiplexerImpl(
            ServerMultiplexerStateImpl state,
            int qSize,
            Executor backgroundThreadPool,
            Map<SessionConfig, MultiplexerSessionClassStatistics> sessionClassStatistics,
            long blockingTimeoutMillis,
            EventRecorder eventRecorder,
            SessionMetrics globalSessionMetrics) {

        super(state, qSize, backgroundThreadPool, false);
        this.allSessionClassStatistics = sessionClassStatistics.values().toArray(
                new MultiplexerSessionClassStatistics[0]);
        this.sessionClassStatistics = sessionClassStatistics;
        this.eventRecorder = eventRecorder;
        this.blockingTimeoutMillis = blockingTimeoutMillis;
        this.metrics.put(globalSessionMetrics, new MultiplexerSessionMetrics());
    }

    @Override
    public <R> R evaluate(Function<? super ServerMultiplexerState, ? extends R> function)
            throws MultiplexerBlockedException, MultiplexerStoppedException {
        // The event is enqueued, and the caller then waits up to blockingTimeoutMillis.
        // blockForResult maps each failure to a multiplexer exception.
        return blockForResult(evaluateFunction(function), blockingTimeoutMillis);
    }

    <R> CompletableFuture<R> evaluateFunction(Function<? super ServerMultiplexerState, ? extends R> function) {
        // Blocking on the multiplexer thread would wait for an event only that same thread can
        // run, so callers must be other threads.
        assert !isMultiplexerThread();

        EventCompletableFuture<R> result = new EventCompletableFuture<>(function);
        enqueueEvent(result);

        return result;
    }

    /**
     * A single object serves as both the queued event and the caller's future, so completing it on
     * the multiplexer thread releases the waiter.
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
            try {
                complete(function.apply(state));
            } catch (RuntimeException e) {
                // The waiter then sees an ExecutionException, which becomes
                // MultiplexerStoppedException. The rethrow still passes the failure to whoever
                // called handleEvent.
                completeExceptionally(e);
                throw e;
            }
        }

        @Override
        public void cancel() {
            // The waiter receives a CancellationException, which blockForResult turns into
            // MultiplexerStoppedException.
            cancel(false);
        }
    }

    static <R> R blockForResult(CompletableFuture<R> result, long timeoutMillis)
            throws MultiplexerBlockedException, MultiplexerStoppedException {
        try {
            // A timeout does not withdraw the queued event, so the function may still run after
            // the caller has given up.
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOG.warn("MULTIPLEXER_BLOCKING_OPERATION_TIMEOUT", timeoutMillis, e);
            throw new MultiplexerBlockedException(e);
        } catch (CancellationException | ExecutionException e) {
            throw new MultiplexerStoppedException(e);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    @Override
    public MultiplexerSessionClassStatistics getSessionClassStatistics(SessionConfig connectorConfig) {
        return sessionClassStatistics.get(connectorConfig);
    }

    @Override
    protected long postProcess(boolean idle, MultiplexerRecorder recorder) {
        for (MultiplexerSessionClassStatistics shard : allSessionClassStatistics) {
            shard.publish();
        }

        // Atomically takes and clears the instruction, so each write is acted on at most once.
        long ri = RECORD_EVENTS_INSTRUCTION.getAndSet(this, RECORD_EVENTS_INSTRUCTION_NULL);
        long now = recorder.getLastTime();
        if(ri >= 0) {
            eventRecorder.start(now, ri);
        } else if (ri == RECORD_EVENTS_INSTRUCTION_OFF) {
            eventRecorder.end(now);
        } else {
            eventRecorder.endIfFinished(now);
        }

        // Push the outbound metrics collected by this multiplexer to each session metrics and reset them.
        for (Map.Entry<SessionMetrics, MultiplexerSessionMetrics> e : metrics.entrySet()) {
            MultiplexerSessionMetrics collected = e.getValue();
            e.getKey().updateOutboundMessages(
                    collected.getOutboundMessages(),
                    collected.getOutboundBilledMessages(),
                    collected.getOutboundBytes());
            collected.clear();
        }

        // Update main local-topic metrics with what we've processed during this run.
        final ServerMultiplexerStateImpl multiplexerState = getMultiplexerState();
        multiplexerState.accumulateTopicMetrics();

        // If the multiplexer has not been idle for FORCE_IDLE_PROCESSING_TIMEOUT, flush the unregistrations anyway
        // so that they are not delayed indefinitely by a queue that never drains.
        if (idle || now > forcedIdleProcessingTime) {
            // For example, a flush at time 50,000 sets the deadline to 60,000. A busy pass at
            // 55,000 with pending unregistrations returns 5,000, and one after 60,000 flushes
            // anyway.
            multiplexerState.flushUnregistrations();
            forcedIdleProcessingTime = now + FORCE_IDLE_PROCESSING_TIMEOUT;
        } else {
            if (multiplexerState.hasUnflushedUnregistrations()) {
                // Returns the time left only while unregistrations are waiting. Otherwise falls
                // through to Long.MAX_VALUE.
                return forcedIdleProcessingTime - now;
            }
        }

        return Long.MAX_VALUE;
    }

    int getNumberOfClients() {
        return getMultiplexerState().getClientCount();
    }

    @Override
    public Thread getMultiplexerThread() {
        // This is the thread whose stack MultiplexerProgressMonitor inspects to decide whether it
        // is idling.
        return getThread();
    }

    @Override
    public long getCurrentCycle() {
        // These accessors read the state's MultiplexerRecorder. They are the values
        // MultiplexerProgressMonitor samples and differences.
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
        // Events are only timed while recording is in progress.
        final EventRecorder er = eventRecorder;
        // Timing with nanoTime is added only while recording, so normal processing pays nothing
        // extra.
        if(er.isRecording()) {
            recordEvent(er, event);
        } else {
            super.processEvent(event);
        }
    }

    @Override
    protected void handleEventProcessingException(Exception e) {
        // Processing failures are handed to the state's own failure handling.
        getMultiplexerState().handleMultiplexerFailure(e);
    }

    private void recordEvent(EventRecorder er, MultiplexerEvent<MultiplexerState> event) {
        final long start = System.nanoTime();
        super.processEvent(event);
        final long time = System.nanoTime() - start;

        er.recordEvent(event, time);
    }

    void startEventRecording(final long duration) {
        // Takes effect at the next postProcess. wakeUp enqueues an event so a pass happens even
        // when the queue is otherwise empty.
        soRecordEventsInstruction(duration);
        wakeUp();
    }

    void endEventRecording() {
        soRecordEventsInstruction(RECORD_EVENTS_INSTRUCTION_OFF);
        wakeUp();
    }

    private void wakeUp() {
        enqueueEvent(ServerMultiplexerImpl::triggerProcessing);
    }

    /**
     * Intentionally empty: enqueuing it only gives the multiplexer thread something to process,
     * which leads to a postProcess pass.
     */
    private static void triggerProcessing(MultiplexerState s) {
    }


    @Override
    public MultiplexerSessionMetrics multiplexerSessionMetricsFor(SessionMetrics sessionMetrics) {
        // This method _must_ be invoked exclusively on the multiplexer thread as it is not threadsafe.
        return metrics.computeIfAbsent(sessionMetrics, x -> new MultiplexerSessionMetrics());
    }
}
