package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The common part of message channels. A channel writes one batch of queued messages at a time:
 * it is busy from the moment a batch is taken until the write completes, and then asks its
 * multiplexer client to be processed again. Subclasses format the batch and name the network
 * channel.
 */
@ThreadSafe
public abstract class MessageChannelImpl implements MessageChannel {

    private static final Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);

    private static final MessageChannelListener NULL_LISTENER =
        new MessageChannelListener.NullMessageChannelListener();

    private final ConnectionInfo connectionInfo;
    private final int outputBufferSize;
    private final MessageChannelMultiplexerClient multiplexerClient;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean closeCompleted = new AtomicBoolean();
    private final AtomicBoolean closeOutboundStarted = new AtomicBoolean();
    private volatile MessageChannelListener listener;
    private volatile boolean outputOpen = true;
    private volatile boolean localCloseRequested;
    private volatile MessageChannelClosedReason closeReason;
    private volatile Throwable closeCause;

    /**
     * Constructor.
     *
     * @param connectionInfo details of the connection
     * @param outputBufferSize the size of the buffer a batch is written into
     * @param multiplexerClient the multiplexer client that feeds the channel
     * @param listener the listener
     */
    protected MessageChannelImpl(
        ConnectionInfo connectionInfo,
        int outputBufferSize,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {
        this.connectionInfo = connectionInfo;
        this.outputBufferSize = outputBufferSize;
        this.multiplexerClient = multiplexerClient;
        this.listener = listener == null ? NULL_LISTENER : listener;
    }

    /**
     * @return the network channel written to
     */
    protected abstract NonBlockingWritableNetworkChannel getChannel();

    /**
     * Formats and writes a batch of messages, ending with {@link #writeBuffer}.
     *
     * @param multiplexerState the multiplexer state
     * @param firstMessage the first message, already taken from the queue
     * @param feeder the rest of the queue
     * @param now the time in milliseconds
     * @param partialWriteExecutor runs the rest of a write that could not complete at once
     */
    @MultiplexerOnly
    protected abstract void doSendMessages(
        MultiplexerState multiplexerState,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor);

    @Override
    public final ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * @return the size of the buffer a batch is written into
     */
    protected final int getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public final MessageChannelListener getListener() {
        return listener;
    }

    @Override
    public final void setListener(MessageChannelListener newListener) {
        listener = newListener;
    }

    @Override
    public final void removeListener() {
        listener = NULL_LISTENER;
    }

    @Override
    public final boolean isOutputOpen() {
        return outputOpen;
    }

    @Override
    public boolean prepareToSend() {
        return outputOpen && !busy.get();
    }

    /**
     * Starts busy, for channels that may not write until the other end asks.
     */
    protected final void setBusyInitial() {
        busy.set(true);
    }

    @Override
    public final void setBusy() {
        busy.set(true);
    }

    @Override
    public final void setReadyToSend() {
        if (busy.compareAndSet(true, false)) {
            if (localCloseRequested) {
                onCloseOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            }
            else if (outputOpen) {
                listener.onWriteAvailable();
                multiplexerClient.onChannelReadyToSend();
            }
        }
    }

    @Override
    @MultiplexerOnly
    public final void sendMessages(
        MultiplexerState multiplexerState,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {
        if (!prepareToSend()) {
            return;
        }
        final Message first = feeder.pollMessage();
        if (first == null) {
            return;
        }
        busy.set(true);
        doSendMessages(multiplexerState, first, feeder, now, partialWriteExecutor);
    }

    /**
     * Takes from the queue a message that has been peeked and is now written.
     *
     * @param feeder the queue
     * @param message the message peeked
     */
    protected static void removePolled(MessageChannelFeeder feeder, Message message) {
        final Message polled = feeder.pollMessage();
        assert polled == message : polled + " is not " + message;
    }

    /**
     * Writes a formatted batch. Once written the listener is told and the channel can send again,
     * or, after an abort, closes its output.
     *
     * @param multiplexerState the multiplexer state
     * @param buffer the batch, ready to read
     * @param feeder the queue the batch came from
     * @param result the outcome for the queue
     * @param messageCount the number of messages in the batch
     * @param billedMessageCount the number of messages billed
     * @param now the time the batch was taken
     * @param partialWriteExecutor runs the rest of a write that could not complete at once
     */
    @MultiplexerOnly
    protected final void writeBuffer(
        MultiplexerState multiplexerState,
        ByteBuffer buffer,
        MessageChannelFeeder feeder,
        MessageChannelListener.SendResult result,
        int messageCount,
        int billedMessageCount,
        long now,
        MultiplexerExecutor partialWriteExecutor) {
        final int bytes = buffer.remaining();
        getChannel()
            .nonBlockingWrite(buffer, multiplexerState.getByteBufferPool(), partialWriteExecutor)
            .whenComplete((v, ex) -> {
                if (ex != null) {
                    LOG.debug("Write of {} messages to {} failed", messageCount, this, ex);
                    close(MessageChannelClosedReason.WRITE_ERROR, ex);
                    return;
                }
                listener.messageSendComplete(
                    multiplexerState, result, messageCount, billedMessageCount, bytes, now);
                // A session lets go of its channel (removes the listener) once it has queued its
                // abort: when that is written the connection closes.
                if (result == MessageChannelListener.SendResult.ABORT || localCloseRequested
                    || result == MessageChannelListener.SendResult.QUEUE_DRAINED && listener == NULL_LISTENER) {
                    onCloseOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
                }
                else {
                    writeBufferComplete();
                }
            });
    }

    /**
     * Called once a batch is written. The channel can send again unless a subclass waits for
     * something else.
     */
    @MultiplexerOnly
    protected void writeBufferComplete() {
        setReadyToSend();
    }

    @Override
    @MultiplexerOnly
    public void writeResponse(
        ByteBuffer response,
        ByteBufferPool directBufferPool,
        MultiplexerExecutor partialWriteExecutor) {
        getChannel()
            .nonBlockingWrite(response, directBufferPool, partialWriteExecutor)
            .whenComplete((v, ex) -> {
                if (ex != null) {
                    close(MessageChannelClosedReason.WRITE_ERROR, ex);
                }
            });
    }

    @Override
    public final void close(MessageChannelClosedReason reason, Throwable cause) {
        onCloseOutbound(reason, cause);
    }

    @Override
    public final void requestLocalClose() {
        localCloseRequested = true;
        if (!busy.get()) {
            onCloseOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
        }
    }

    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause) {
        if (closeOutboundStarted.compareAndSet(false, true)) {
            closeReason = reason;
            closeCause = cause;
            outputOpen = false;
            getChannel().close();
        }
    }

    @Override
    public final void onCloseCompleted(MessageChannelClosedReason reason) {
        // The output stays open until closed: what is queued, such as a DISCONNECT, is still written.
        if (closeCompleted.compareAndSet(false, true)) {
            final MessageChannelClosedReason r = closeReason;
            listener.messageChannelClosed(this, r == null ? reason : r, closeCause);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getChannel() + "]";
    }
}
