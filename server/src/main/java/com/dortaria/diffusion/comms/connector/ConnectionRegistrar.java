package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.NIOConnector;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Register connections with a {@code Selector}, hooking in a timeout monitor
 * for each selector.
 *
 */
@NotThreadSafe
final class ConnectionRegistrar {
    private static final Logger LOG =
            I18nLogger.getLogger(ConnectionRegistrar.class);

    /**
     * Entries are held weakly by selector, so a selector that is no longer referenced elsewhere
     * does not keep its map entry. The map has no locking, so callers must confine use of this
     * class to one thread.
     */
    private final Map<SelectorOperations, ConnectTimeoutMonitor>
            timeoutMonitors = new WeakHashMap<>();
    private final ScheduledExecutorService scheduler;
    private final long timeout;

    ConnectionRegistrar(
            ScheduledExecutorService scheduler,
            long timeout) {
        this.scheduler = scheduler;
        this.timeout = timeout;
    }

    /**
     * @param selector
     *            the owning selector
     * @return the {@link ConnectTimeoutMonitor timeout monitor} for a selector,
     *         started on first use.
     */
    private ConnectTimeoutMonitor timeoutMonitorFor(
            SelectorOperations selector) {
        ConnectTimeoutMonitor existing = timeoutMonitors.get(selector);
        if (existing != null) {
            return existing;
        }

        // There is one monitor per selector. It is created and started only on the first
        // registration for that selector.
        final ConnectTimeoutMonitor newMonitor =
                new ConnectTimeoutMonitor(timeout);
        newMonitor.start(scheduler, selector);
        timeoutMonitors.put(selector, newMonitor);
        return newMonitor;
    }

    /**
     * Register a connection with a selector for reading and add it to the
     * timeout monitor. If registration fails, the channel is closed.
     *
     * @param connector
     *            the owning connector for logging purposes
     * @param selector
     *            the owning selector
     * @param channel
     *            the channel to add
     * @param task
     *            the task for the channel read
     *            operation
     */
    void register(
            NIOConnector connector,
            SelectorOperations selector,
            SocketChannel channel,
            InboundTask task) {
        final ConnectTimeoutMonitor monitor = timeoutMonitorFor(selector);
        // Registration is passed to the selector through request and is not done directly on the
        // calling thread.
        selector.request(s -> {
            try {
                channel.register(s, SelectionKey.OP_READ, task);
            }
            catch (IOException ex) {
                // The warning is suppressed for peers whose errors the connector ignores. The
                // failed channel is closed and not handed to the monitor.
                if (LOG.isWarnEnabled() && !connector.ignoresErrorsFrom(
                        channel.socket().getInetAddress())) {
                    LOG.warn("IO_NIO_FAILED_TO_ACCEPT_CONNECTION", connector,
                            ex);
                }
                IOUtils.closeQuietly(channel);
                return;
            }
            // The task reaches the timeout monitor only after the channel registered successfully.
            monitor.addTask(task);
        });
    }
}
