package com.dortaria.diffusion.multiplexer.lockfree;

import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.repackaged.jctools.queues.MpscBlockingConsumerArrayQueue;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A multiplexer whose thread takes events from a bounded lock free queue. Each cycle runs the
 * queued events, writes for the clients queued for processing, then lets the subclass do its
 * {@link #postProcess} work. When idle the thread waits on the queue, or spins and backs off.
 * <p>
 * Callers find the queue full at a threshold below its capacity and then wait for room, except the
 * multiplexer thread itself, whose events are kept aside and run first in the next cycle.
 *
 * @param <S> the type of state
 */
public abstract class LockFreeMultiplexer<S extends MultiplexerStateImpl> implements Multiplexer, Startable {

    private static final Logger LOG = I18nLogger.getLogger(LockFreeMultiplexer.class);

    private static final int MAXIMUM_EVENTS_PER_CYCLE = 1024;
    private static final long STOP_TIMEOUT_MILLIS = 10_000L;

    private final S state;
    private final MpscBlockingConsumerArrayQueue<MultiplexerEvent<MultiplexerState>> queue;
    private final ArrayDeque<MultiplexerEvent<MultiplexerState>> overflow = new ArrayDeque<>();
    private final int standardThreshold;
    private final Executor backgroundThreadPool;
    private final boolean spinWhenIdle;
    private final Thread thread;
    private volatile boolean running;
    private volatile boolean stopped;

    /**
     * Constructor.
     *
     * @param state the state owned by the thread
     * @param requestedCapacity the capacity of the event queue
     * @param standardThreshold the queue size at which callers wait for room
     * @param backgroundThreadPool runs work handed off the multiplexer thread
     * @param spinWhenIdle true to spin and back off when idle, false to block on the queue
     */
    protected LockFreeMultiplexer(
        S state,
        int requestedCapacity,
        int standardThreshold,
        Executor backgroundThreadPool,
        boolean spinWhenIdle) {
        this.state = state;
        this.queue = new MpscBlockingConsumerArrayQueue<>(Math.max(2, requestedCapacity));
        this.standardThreshold = Math.max(1, Math.min(standardThreshold, queue.capacity()));
        this.backgroundThreadPool = backgroundThreadPool;
        this.spinWhenIdle = spinWhenIdle;
        this.thread = new Thread(this::run, state.getMultiplexerName());
        thread.setDaemon(true);
    }

    /**
     * @return the state owned by the thread
     */
    protected final S getMultiplexerState() {
        return state;
    }

    /**
     * @return the multiplexer thread
     */
    protected final Thread getThread() {
        return thread;
    }

    @Override
    public final Thread getMultiplexerThread() {
        return thread;
    }

    @Override
    public final boolean isMultiplexerThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * @return the capacity of the event queue
     */
    public final int capacity() {
        return queue.capacity();
    }

    /**
     * @return the number of events waiting
     */
    public final int getEventQueueSize() {
        return queue.size() + (isMultiplexerThread() ? overflow.size() : 0);
    }

    @Override
    public synchronized void start() {
        if (!running && !stopped) {
            running = true;
            thread.start();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            running = false;
        }
        queue.offer(s -> { });
        if (thread.isAlive() && !isMultiplexerThread()) {
            try {
                thread.join(STOP_TIMEOUT_MILLIS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        MultiplexerEvent<MultiplexerState> e;
        while ((e = queue.poll()) != null) {
            cancel(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void enqueueEvent(MultiplexerEvent<? super ServerMultiplexerState> event) {
        // Events are run with the state of this multiplexer, which is the state they are written
        // for.
        final MultiplexerEvent<MultiplexerState> e = (MultiplexerEvent<MultiplexerState>) (MultiplexerEvent<?>) event;
        if (stopped) {
            cancel(e);
            return;
        }
        if (queue.size() < standardThreshold && queue.offer(e)) {
            return;
        }
        handleQueueOverThreshold(e, standardThreshold);
    }

    /**
     * Called when the queue holds {@code threshold} events or more: waits for room below the
     * threshold. The multiplexer thread cannot wait for itself, so its events are kept aside.
     *
     * @param event the event
     * @param threshold the queue size below which the event may be queued
     */
    protected void handleQueueOverThreshold(MultiplexerEvent<MultiplexerState> event, int threshold) {
        if (isMultiplexerThread()) {
            overflow.add(event);
            return;
        }
        final BackOffIdleStrategy idle = new BackOffIdleStrategy(100, 10, 1_000L, 1_000_000L);
        while (queue.size() >= threshold || !queue.offer(event)) {
            if (stopped) {
                cancel(event);
                return;
            }
            idle.idle(0);
        }
    }

    @Override
    public void dispatchInNonMultiplexerThread(Runnable runnable) {
        if (isMultiplexerThread()) {
            backgroundThreadPool.execute(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Runs an event, passing any failure to {@link #handleEventProcessingException}.
     *
     * @param event the event
     */
    protected void processEvent(MultiplexerEvent<MultiplexerState> event) {
        try {
            event.handleEvent(state);
        }
        catch (Exception e) {
            handleEventProcessingException(e);
        }
        state.getMultiplexerRecorder().eventProcessed();
    }

    /**
     * Handles the failure of an event. Logs it.
     *
     * @param e the failure
     */
    protected void handleEventProcessingException(Exception e) {
        LOG.error("UNEXPECTED_ERROR", "Multiplexer event failed", e);
    }

    /**
     * Called after each cycle.
     *
     * @param idle true if the cycle did no work
     * @param recorder the recorder of the multiplexer's work
     * @return the time in milliseconds until the thread must run again though no event comes, or
     *         {@link Long#MAX_VALUE}
     */
    protected abstract long postProcess(boolean idle, MultiplexerRecorder recorder);

    private void run() {
        final MultiplexerRecorder recorder = state.getMultiplexerRecorder();
        final BackOffIdleStrategy idleStrategy = new BackOffIdleStrategy(1000, 100, 1_000L, 1_000_000L);
        while (running) {
            final long now = recorder.startCycle();
            int work = runEvents();
            final long nextDelayed = state.queueDelayedClientsForProcessing(now);
            work += state.processClients(now);
            final boolean idle = work == 0;
            recorder.endCycle(idle);
            final long wakeIn = Math.min(postProcess(idle, recorder), nextDelayed - now);
            if (idle && running) {
                if (spinWhenIdle) {
                    idleStrategy.idle(0);
                }
                else {
                    waitForEvent(wakeIn);
                }
            }
            else {
                idleStrategy.reset();
            }
        }
    }

    private int runEvents() {
        int count = 0;
        MultiplexerEvent<MultiplexerState> e;
        while ((e = overflow.poll()) != null) {
            processEvent(e);
            count++;
        }
        while (count < MAXIMUM_EVENTS_PER_CYCLE && (e = queue.poll()) != null) {
            processEvent(e);
            count++;
        }
        return count;
    }

    private void waitForEvent(long wakeInMillis) {
        try {
            final MultiplexerEvent<MultiplexerState> e = wakeInMillis == Long.MAX_VALUE ?
                queue.take() :
                queue.poll(Math.max(1L, wakeInMillis), TimeUnit.MILLISECONDS);
            if (e != null) {
                processEvent(e);
            }
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    private static void cancel(MultiplexerEvent<?> event) {
        if (event instanceof CancellableMultiplexerEvent) {
            ((CancellableMultiplexerEvent<?>) event).cancel();
        }
    }

    @Override
    public String toString() {
        return state.getMultiplexerName();
    }
}
