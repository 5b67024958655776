package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A base implementation of {@link ReadChannelHandler} for handling a server
 * connection.
 *
 */
@Immutable
public abstract class AbstractConnectionHandler
        implements
            ReadChannelHandler,
            ErrorListenerSupport {

    private static final Logger LOG =
            I18nLogger.getLogger(AbstractConnectionHandler.class);

    private final Connector connector;
    private final NetworkChannel channel;
    private volatile Consumer<Throwable> errorAction = t -> {
    };

    /**
     * Construct a handler over a channel.
     *
     * @param connector
     *            the connector that triggered the creation of this handler
     * @param channel
     *            the channel for the connection
     */
    protected AbstractConnectionHandler(
            Connector connector,
            NetworkChannel channel) {
        this.channel = channel;
        this.connector = connector;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Uses the socket channel (so the handler should be assigned to the client
     * and not the server socket listener).
     */
    @Override
    public Object inboundThreadAffinityKey() {
        // The affinity key is per socket, so all inbound work for one client shares the same key.
        return channel.getSocketChannel();
    }

    @Override
    public final void closeTask() {
        channel.close();
    }

    @Override
    public void onError(
            Consumer<Throwable> action) {
        // If the channel is already closed, the action is run at once, so a listener registered
        // after closure still receives an error.
        this.errorAction = action;
        if (!channel.isOpen()) {
            action.accept(new ClosedChannelException());
        }
    }

    @Override
    public final void closeTaskOnError(IOException e) {
        // The error action runs first, before logging and closing.
        errorAction.accept(e);
        final InetSocketAddress remoteAddress = channel.getRemoteAddress();
        // Whether or not the error is logged, the channel is always closed at the end.
        if (shouldLogError(e, remoteAddress)) {
            final InetSocketAddress localAddress = channel.getLocalAddress();
            // Timeouts are logged at info level together with the connector's configured
            // connection timeout.
            if (e instanceof InterruptedByTimeoutException) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("IO_CONNECTION_TIMED_OUT",
                            remoteAddress,
                            localAddress,
                            connector,
                            connector.getConfig().getConnectionTimeout());
                }
            }
            else {
                final String acceptableClose =
                        Exceptions.acceptableCloseDescription(e);
                // Closes that Exceptions recognises as acceptable are only logged at debug level.
                // Any other IOException is logged as a warning with its stack trace.
                if (acceptableClose != null) {
                    LOG.debug(
                            "Connection from {} to {} (connector '{}'): {} {}",
                            remoteAddress,
                            localAddress,
                            connector,
                            MessageChannelClosedReason.CONNECTION_LOST,
                            acceptableClose);
                }
                else {
                    LOG.warn(
                            "IO_CONNECTION_EXCEPTION",
                            remoteAddress,
                            localAddress,
                            connector,
                            MessageChannelClosedReason.CONNECTION_LOST,
                            e);
                }
            }
        }
        closeTask();
    }

    /**
     * Determine whether this error should be logged.
     *
     * @param e
     *            the exception
     * @param remoteAddress
     *            the socket address from which this connection came
     * @return {@code true} if the error should be logged
     */
    protected boolean shouldLogError(
            IOException e,
            InetSocketAddress remoteAddress) {
        // Errors from addresses the connector ignores are never logged, but the connection is
        // still closed.
        return !connector.ignoresErrorsFrom(remoteAddress.getAddress());
    }

    /**
     * Get the connector with which this handler is associated.
     *
     * @return the connector
     */
    public final Connector getConnector() {
        return connector;
    }

    @Override
    public void handleEOF() {
        // do nothing
    }

    @Override
    public boolean isConnectionHandler() {
        return true;
    }

    /**
     * Called when a connection starts with unrecognisable data.
     *
     * @param buffer
     *            the data received so far
     * @return {@link ReadControlSource.ReadControl#close()}
     */
    protected final ReadControlSource.ReadControl unrecognised(
            ByteBuffer buffer) {
        final InetAddress remoteAddress =
                channel.getRemoteAddress().getAddress();
        if (!connector.ignoresErrorsFrom(remoteAddress) && LOG.isWarnEnabled()) {
            // At most the first 20 bytes are shown, counted from index 0 up to the limit and not
            // from the position. For example, a 5-byte buffer gives 10 hex characters.
            final int n = Math.min(20, buffer.limit());
            // Each byte takes two hex characters.
            final StringBuilder sb = new StringBuilder(n * 2);
            StringUtils.appendHex(sb, buffer, 0, n);
            LOG.warn(
                    "COMMS_UNIDENTIFIED_CONNECTION_REQUEST",
                    connector,
                    sb.toString(),
                    remoteAddress);
        }
        // Unrecognised data always ends the connection, whether or not the warning was logged.
        return ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(
                hashCode());
    }
}
