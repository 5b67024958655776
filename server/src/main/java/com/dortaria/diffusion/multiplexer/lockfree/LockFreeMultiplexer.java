package com.dortaria.diffusion.multiplexer.lockfree;

import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.repackaged.jctools.queues.MpscBlockingConsumerArrayQueue;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A multiplexer whose thread takes events from a bounded lock-free queue. Each cycle it handles
 * the queued events, then processes the clients queued for processing, then waits for the next
 * event once a cycle finds no work.
 * <p>
 * Callers other than the multiplexer thread wait while the queue holds more events than the
 * threshold. Events the multiplexer queues for itself never wait; if the queue is full they are
 * kept aside and handled in the next cycle.
 *
 * @param <S> the type of the state, which is a {@link ServerMultiplexerState} when the
 *        multiplexer is given server events
 */
public abstract class LockFreeMultiplexer<S extends MultiplexerStateImpl>
    implements Multiplexer, Startable, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(LockFreeMultiplexer.class);

    private final S theState;
    private final MpscBlockingConsumerArrayQueue<MultiplexerEvent<? extends MultiplexerState>> theQueue;
    private final ArrayDeque<MultiplexerEvent<? extends MultiplexerState>> theOverflow = new ArrayDeque<>();
    private final int theThreshold;
    private final Executor theBackgroundThreadPool;
    private final boolean isDaemon;
    private volatile Thread theThread;
    private volatile boolean isRunning;

    /**
     * Constructor.
     *
     * @param state the state the multiplexer owns
     * @param requestedCapacity the capacity of the event queue, rounded up to a power of two
     * @param threshold the number of queued events above which other threads wait
     * @param backgroundThreadPool runs tasks that must not run in the multiplexer thread
     * @param daemon whether the multiplexer thread is a daemon thread
     */
    protected LockFreeMultiplexer(
        S state,
        int requestedCapacity,
        int threshold,
        Executor backgroundThreadPool,
        boolean daemon) {
        theState = state;
        theQueue = new MpscBlockingConsumerArrayQueue<>(Math.max(2, requestedCapacity));
        theThreshold = Math.max(1, Math.min(threshold, theQueue.capacity()));
        theBackgroundThreadPool = backgroundThreadPool;
        isDaemon = daemon;
    }

    /**
     * @return the state; to be used only in the multiplexer thread
     */
    protected final S getMultiplexerState() {
        return theState;
    }

    /**
     * @return the multiplexer thread, or null before it starts
     */
    public final Thread getThread() {
        return theThread;
    }

    /**
     * @return the capacity of the event queue
     */
    public final int capacity() {
        return theQueue.capacity();
    }

    /**
     * @return the number of events waiting
     */
    public int getEventQueueSize() {
        return theQueue.size();
    }

    @Override
    public final boolean isMultiplexerThread() {
        return Thread.currentThread() == theThread;
    }

    @Override
    public void dispatchInNonMultiplexerThread(Runnable runnable) {
        if (isMultiplexerThread()) {
            theBackgroundThreadPool.execute(runnable);
        }
        else {
            runnable.run();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void enqueueEvent(MultiplexerEvent<ServerMultiplexerState> event) {
        if (!isRunning && theThread != null) {
            cancel(event);
        }
        else if (isMultiplexerThread()) {
            if (!theQueue.offer(event)) {
                theOverflow.addLast(event);
            }
        }
        else if (theQueue.size() >= theThreshold) {
            handleQueueOverThreshold((MultiplexerEvent<MultiplexerState>) (MultiplexerEvent<?>) event, theThreshold);
        }
        else {
            offer(event);
        }
    }

    /**
     * Called when another thread queues an event while the queue holds at least the threshold.
     * Waits until the queue holds fewer events than the threshold given, then queues the event.
     *
     * @param event the event
     * @param threshold the threshold to wait for
     */
    protected void handleQueueOverThreshold(MultiplexerEvent<MultiplexerState> event, int threshold) {
        while (isRunning && theQueue.size() >= threshold) {
            LockSupport.parkNanos(100_000L);
        }
        offer(event);
    }

    private void offer(MultiplexerEvent<? extends MultiplexerState> event) {
        while (!theQueue.offer(event)) {
            if (!isRunning && theThread != null) {
                cancel(event);
                return;
            }
            LockSupport.parkNanos(100_000L);
        }
    }

    private static void cancel(MultiplexerEvent<?> event) {
        if (event instanceof CancellableMultiplexerEvent) {
            ((CancellableMultiplexerEvent<?>) event).cancel();
        }
    }

    /**
     * Handles an event in the multiplexer thread. Events must accept this multiplexer's state,
     * which is checked when the event handles it.
     *
     * @param event the event
     */
    protected void processEvent(MultiplexerEvent<MultiplexerState> event) {
        event.handleEvent(theState);
    }

    /**
     * Called when an event throws.
     *
     * @param e the exception
     */
    protected void handleEventProcessingException(Exception e) {
        LOG.error("Multiplexer {} failed to process an event", theState.getMultiplexerName(), e);
    }

    /**
     * Called at the end of each cycle.
     *
     * @param idle true if the cycle found no work
     * @param recorder the recorder of the multiplexer's progress
     * @return the most milliseconds the multiplexer may wait for the next event
     */
    protected long postProcess(boolean idle, MultiplexerRecorder recorder) {
        return Long.MAX_VALUE;
    }

    @Override
    public synchronized void start() {
        if (theThread == null) {
            isRunning = true;
            final Thread thread = new FastThreadLocalThread(this, theState.getMultiplexerName());
            thread.setDaemon(isDaemon);
            theThread = thread;
            thread.start();
        }
    }

    @Override
    public synchronized void stop() {
        final Thread thread = theThread;
        if (thread != null && isRunning) {
            isRunning = false;
            thread.interrupt();
            try {
                thread.join(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            MultiplexerEvent<? extends MultiplexerState> event;
            while ((event = theOverflow.pollFirst()) != null) {
                cancel(event);
            }
            while ((event = theQueue.poll()) != null) {
                cancel(event);
            }
        }
    }

    @Override
    public final void run() {
        final MultiplexerRecorder recorder = theState.getMultiplexerRecorder();
        while (isRunning) {
            final long now = SystemTime.currentTimeMillis();
            recorder.startCycle(now);
            final int events = drainEvents();
            recorder.eventsProcessed(events);
            final int clients = theState.processQueuedClients(now);
            recorder.clientsProcessed(clients);
            final boolean idle = events == 0 && clients == 0;
            final long maximumWait = postProcess(idle, recorder);
            final long end = SystemTime.currentTimeMillis();
            recorder.endCycle(end);
            if (idle && !theState.hasQueuedClients() && theOverflow.isEmpty() && theQueue.isEmpty()) {
                final long delayed = theState.getNextDelayedClientTime();
                final long wait = Math.min(maximumWait, delayed == Long.MAX_VALUE ? Long.MAX_VALUE : delayed - end);
                if (wait > 0) {
                    waitForEvent(wait);
                }
            }
        }
    }

    private void waitForEvent(long waitMillis) {
        final MultiplexerEvent<? extends MultiplexerState> event;
        try {
            event = waitMillis == Long.MAX_VALUE ?
                theQueue.take() :
                theQueue.poll(waitMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            return;
        }
        if (event != null) {
            theOverflow.addFirst(event);
        }
    }

    @SuppressWarnings("unchecked")
    private int drainEvents() {
        int count = 0;
        final int limit = theQueue.capacity();
        MultiplexerEvent<? extends MultiplexerState> event;
        while (count < limit && ((event = theOverflow.pollFirst()) != null || (event = theQueue.poll()) != null)) {
            count++;
            try {
                processEvent((MultiplexerEvent<MultiplexerState>) event);
            }
            catch (Exception e) {
                handleEventProcessingException(e);
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return theState.getMultiplexerName();
    }
}
