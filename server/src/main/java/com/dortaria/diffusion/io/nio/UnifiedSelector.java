/*
 * Runs one daemon thread that loops over a java.nio Selector. Each pass blocks in select, then
 * drains the queued tasks, then handles each selected key. Other threads never touch the selector
 * directly: they offer a task to the queue and wake the selector, so every registration and
 * cancellation happens on the selector's own thread. An acceptable key hands each new socket to
 * the connector attached when it was registered, and a key carrying an InboundTask is passed to
 * that task. Once stopped, the loop closes the channels of inbound keys and then the selector
 * itself.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A selector with its own thread, which accepts connections, notices readable and writable
 * connections, and runs the tasks asked of it.
 */
@ThreadSafe
public final class UnifiedSelector implements SelectorOperations {

    private static final Logger LOG = LoggerFactory.getLogger(UnifiedSelector.class);

    private final String theName;
    private final Selector theSelector;
    private final Queue<Consumer<Selector>> theTasks;
    private final Thread theThread;
    /**
     * This is volatile so that stop, called on another thread, is seen by the loop's next check.
     */
    private volatile boolean thisIsRunning;

    /**
     * Constructor.
     *
     * @param name the name of the thread
     * @param tasks the queue of tasks, which many threads may offer to
     * @throws IOException if the selector cannot be opened
     */
    public UnifiedSelector(String name, Queue<Consumer<Selector>> tasks) throws IOException {
        theName = name;
        theSelector = Selector.open();
        theTasks = tasks;
        // The thread is created here but runs only after start. As a daemon thread, it does not
        // keep the JVM alive.
        theThread = new Thread(this::run, name);
        theThread.setDaemon(true);
    }

    /**
     * Starts the thread.
     */
    public void start() {
        // The flag is set before the thread starts, so the loop's first check passes.
        thisIsRunning = true;
        theThread.start();
    }

    /**
     * Stops the thread and closes the selector.
     *
     * @param timeoutMicros how long to wait for the thread to stop, in microseconds
     */
    public void stop(long timeoutMicros) {
        thisIsRunning = false;
        // The wakeup makes a blocked select return. The loop then finishes that pass and sees the
        // cleared flag.
        theSelector.wakeup();
        // On the selector's own thread, for example inside a task, joining would only wait out the
        // whole timeout, since the thread cannot end while it waits on itself.
        if (Thread.currentThread() != theThread) {
            try {
                TimeUnit.MICROSECONDS.timedJoin(theThread, timeoutMicros);
            }
            catch (InterruptedException e) {
                // Restores the interrupt status that the interrupted join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void request(Consumer<Selector> task) {
        // A task the queue refuses is never run, so the caller gets an exception instead of losing
        // it silently.
        if (!theTasks.offer(task)) {
            throw new IllegalStateException("Task queue of " + theName + " is full");
        }
        theSelector.wakeup();
    }

    @Override
    public void registerForAccept(NIOConnector connector, ServerSocketChannel channel) {
        request(s -> {
            try {
                channel.register(s, SelectionKey.OP_ACCEPT, connector);
            }
            catch (IOException e) {
                LOG.warn("{} failed to register {} for accept", theName, channel, e);
            }
        });
    }

    @Override
    public void cancel(ServerSocketChannel channel) {
        request(s -> {
            final SelectionKey key = channel.keyFor(s);
            if (key != null) {
                key.cancel();
            }
        });
    }

    @Override
    public void registerForInitialRead(
        ExecutionPool pool,
        int inputBufferSize,
        ReadChannelHandler handler,
        ByteBuffer initialInput) {

        final InboundTask task = new InboundTask(pool, inputBufferSize, handler);
        final SocketChannel channel = handler.getChannel().getSocketChannel();
        request(s -> {
            final SelectionKey key;
            try {
                // When input has already been read, the channel is registered with no interest
                // ops. Select then never reports this key until its interest changes, and
                // handleInitialInput gets the key.
                key = channel.register(s, initialInput == null ? SelectionKey.OP_READ : 0, task);
            }
            catch (IOException e) {
                // A failed registration closes the connection through its handler rather than
                // throwing on the selector thread.
                handler.closeTaskOnError(e);
                return;
            }
            if (initialInput != null) {
                task.handleInitialInput(this, key, initialInput);
            }
        });
    }

    private void run() {
        while (thisIsRunning) {
            try {
                theSelector.select();
                // Tasks run before keys, so registrations or cancellations asked for before the
                // wakeup apply in the same pass.
                runTasks();
                final Iterator<SelectionKey> keys = theSelector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    final SelectionKey key = keys.next();
                    // The selector never clears its selected set, so a key left in it would be
                    // handled again on the next pass.
                    keys.remove();
                    selected(key);
                }
            }
            // The loop must go on whatever a task or a handler throws.
            catch (IOException | RuntimeException e) {
                LOG.warn("{} selector loop error", theName, e);
            }
        }
        // Only keys with an InboundTask attached have their channels closed. Listening sockets,
        // whose keys carry a connector, are left open.
        for (SelectionKey key : theSelector.keys()) {
            if (key.attachment() instanceof InboundTask) {
                IOUtils.closeQuietly(key.channel());
            }
        }
        IOUtils.closeQuietly(theSelector);
    }

    private void runTasks() {
        Consumer<Selector> task;
        while ((task = theTasks.poll()) != null) {
            try {
                // A task that throws is logged, and the tasks after it still run.
                task.accept(theSelector);
            }
            catch (RuntimeException e) {
                LOG.warn("{} selector task failed", theName, e);
            }
        }
    }

    private void selected(SelectionKey key) {
        // The key may have been cancelled, or its channel closed, by a task or handler earlier in
        // this pass.
        if (!key.isValid()) {
            return;
        }
        final Object attachment = key.attachment();
        if (key.isAcceptable()) {
            accept((ServerSocketChannel) key.channel(), (NIOConnector) attachment);
        }
        else if (attachment instanceof InboundTask) {
            ((InboundTask) attachment).onSelected(this, key);
        }
    }

    private static void accept(ServerSocketChannel serverChannel, NIOConnector connector) {
        try {
            SocketChannel channel;
            // A non-blocking accept returns null once no connection is pending, so one readiness
            // event drains all pending connections.
            while ((channel = serverChannel.accept()) != null) {
                connector.channelSetup(channel);
            }
        }
        catch (IOException e) {
            LOG.warn("Failed to accept a connection for {}", connector, e);
        }
    }

    @Override
    public String toString() {
        return theName;
    }
}
