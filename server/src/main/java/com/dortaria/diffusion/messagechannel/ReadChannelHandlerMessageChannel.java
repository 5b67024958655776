package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * A message channel that also reads its own socket: subclasses parse the input.
 */
public abstract class ReadChannelHandlerMessageChannel extends MessageChannelImpl implements ReadChannelHandler {

    private static final Logger LOG = I18nLogger.getLogger(ReadChannelHandlerMessageChannel.class);

    private final NetworkChannel channel;

    /**
     * Constructor.
     *
     * @param channel the socket
     * @param connectionInfo details of the connection
     * @param outputBufferSize the size of the buffer a batch is written into
     * @param multiplexerClient the multiplexer client that feeds the channel
     * @param listener the listener
     */
    protected ReadChannelHandlerMessageChannel(
        NetworkChannel channel,
        ConnectionInfo connectionInfo,
        int outputBufferSize,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {
        super(connectionInfo, outputBufferSize, multiplexerClient, listener);
        this.channel = channel;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public Object inboundThreadAffinityKey() {
        return getListener().inboundThreadAffinityKey();
    }

    /**
     * Counts the messages read from a buffer.
     *
     * @param listener the listener to tell
     * @param messageCount the number of messages
     * @param billedMessageCount the number of messages billed
     * @param bytes the number of bytes
     * @param in the buffer read
     */
    protected final void logReceived(
        MessageChannelListener listener,
        int messageCount,
        int billedMessageCount,
        int bytes,
        ByteBuffer in) {
        if (messageCount > 0 || bytes > 0) {
            listener.updateInboundStatistics(messageCount, billedMessageCount, bytes);
            LOG.trace("{} read {} messages in {} bytes, {} bytes left", this, messageCount, bytes, in.remaining());
        }
    }

    @Override
    public void handleEOF() {
        onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
    }

    @Override
    public void closeTask() {
        onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
    }

    @Override
    public void closeTaskOnError(IOException e) {
        close(MessageChannelClosedReason.READ_ERROR, e);
        onCloseCompleted(MessageChannelClosedReason.READ_ERROR);
    }

    @Override
    public boolean isConnectionHandler() {
        return false;
    }
}
