package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.time.SystemTime;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A multiplexer client that sends the messages of its queue through a message channel.
 * <p>
 * Operations from other threads are queued as events on the multiplexer. In the multiplexer
 * thread the client queues messages, and when processed writes them while the channel can send.
 * A queue that overflows closes the client's owner. So does a channel that stays unable to send
 * for longer than the network push timeout. The last messages sent are kept, up to the recovery
 * buffer size, to be sent again after a reconnection.
 *
 * @param <M> the multiplexer type
 * @param <C> the type of the owner's callbacks
 */
public abstract class AbstractMessageQueueMultiplexerClient<
        M extends Multiplexer,
        C extends MessageQueueMultiplexerClientCallbacks>
    implements
        MessageQueueMultiplexerClient,
        MessageQueueMultiplexerState,
        MessageChannelListener,
        MessageChannelFeeder {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractMessageQueueMultiplexerClient.class);

    /** The default network push timeout in milliseconds. */
    private static final int DEFAULT_NETWORK_PUSH_TIMEOUT = 90_000;

    private final M theMultiplexer;
    private final OutboundMessageQueue theMessageQueue;
    private final int theRecoveryBufferSize;
    private final C theClientCallbacks;
    private int theIdentity = -1;
    private MessageChannel theMessageChannel;
    private long theBusySince = -1;
    /** The last messages sent, kept to recover a reconnection; at most the recovery buffer size. */
    private final ArrayDeque<Message> theSent = new ArrayDeque<>();
    private long theSentCount;
    private volatile int theAvailableSequence = 1;
    private volatile boolean isCloseInitiated;
    private boolean isUnregistered;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer
     * @param messageQueue the queue
     * @param recoveryBufferSize the number of sent messages kept to recover a reconnection
     * @param clientCallbacks the owner's callbacks
     */
    protected AbstractMessageQueueMultiplexerClient(
        M multiplexer,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize,
        C clientCallbacks) {
        theMultiplexer = multiplexer;
        theMessageQueue = messageQueue;
        theRecoveryBufferSize = recoveryBufferSize;
        theClientCallbacks = clientCallbacks;
    }

    /**
     * @return the multiplexer
     */
    protected final M getMultiplexer() {
        return theMultiplexer;
    }

    /**
     * @return the owner's callbacks
     */
    protected final C getClientCallbacks() {
        return theClientCallbacks;
    }

    /**
     * @return the number of sent messages kept to recover a reconnection
     */
    protected final int getRecoveryBufferSize() {
        return theRecoveryBufferSize;
    }

    /**
     * Queues an event on the multiplexer, which is a server multiplexer.
     *
     * @param event the event
     */
    protected final void enqueueEvent(MultiplexerEvent<ServerMultiplexerState> event) {
        theMultiplexer.enqueueEvent(event);
    }

    @Override
    public final void dispatchInNonMultiplexerThread(Runnable runnable) {
        theMultiplexer.dispatchInNonMultiplexerThread(runnable);
    }

    @Override
    public final void execute(Runnable task) {
        enqueueEvent(state -> task.run());
    }

    @Override
    public OutboundMessageQueue getMessageQueue() {
        return theMessageQueue;
    }

    @Override
    public int getIdentity() {
        return theIdentity;
    }

    @Override
    public final void setIdentity(int identity) {
        theIdentity = identity;
    }

    /**
     * @return true if registered with the multiplexer and not since unregistered (the multiplexer
     *         may keep the identity a while longer)
     */
    protected final boolean isRegistered() {
        return theIdentity >= 0 && !isUnregistered;
    }

    /**
     * Registers with the multiplexer. Must be called in the multiplexer thread.
     *
     * @param state the multiplexer's state
     */
    protected final void register(MultiplexerState state) {
        if (!isRegistered()) {
            state.register(this);
        }
    }

    /**
     * Unregisters from the multiplexer. Must be called in the multiplexer thread.
     *
     * @param state the multiplexer's state
     */
    protected void unregister(MultiplexerState state) {
        if (isRegistered()) {
            isUnregistered = true;
            state.unregister(theIdentity);
        }
    }

    /**
     * @return the message channel, or null if there is none
     */
    public final MessageChannel getMessageChannel() {
        return theMessageChannel;
    }

    /**
     * Sets the channel to send through and starts sending. The channel keeps the listener it was
     * created with, the session, which passes on the channel's events. Must be called in the
     * multiplexer thread.
     *
     * @param state the multiplexer's state
     * @param messageChannel the channel
     */
    protected final void setMessageChannel(MultiplexerState state, MessageChannel messageChannel) {
        theMessageChannel = messageChannel;
        theBusySince = -1;
        if (!theMessageQueue.isEmpty()) {
            state.queueForProcessing(this);
        }
    }

    @Override
    public boolean sendMessage(MultiplexerState state, Message message) {
        if (!isRegistered()) {
            return false;
        }
        if (theMessageQueue.queue(message) == OutboundMessageQueue.QueueResult.ACCEPTED ||
            recoverFromOverflow(state, theMessageQueue, message) &&
            theMessageQueue.queue(message) == OutboundMessageQueue.QueueResult.ACCEPTED) {
            state.queueForProcessing(this);
            return true;
        }
        closeSessionOnQueueOverflow(state, theMessageQueue, message);
        return false;
    }

    /**
     * Queues again, ahead of the messages waiting, the sent messages that the recipient did not
     * receive. If they are no longer kept, the owner is closed.
     *
     * @param state the multiplexer's state
     * @param recipientLastSequence the number of messages the recipient received
     */
    protected final void recoverMessages(MultiplexerState state, int recipientLastSequence) {
        final long missing = theSentCount - recipientLastSequence;
        if (missing <= 0) {
            return;
        }
        if (missing > theSent.size()) {
            LOG.warn("{}: {} messages were lost and can't be recovered", this, missing - theSent.size());
            unregister(state);
            closeOwner(ClientCloseReason.LOST_MESSAGES);
            return;
        }
        final ArrayDeque<Message> resend = new ArrayDeque<>();
        for (int i = 0; i < missing; i++) {
            resend.addFirst(theSent.pollLast());
        }
        theSentCount -= missing;
        updateAvailableSequence();
        Message waiting;
        while ((waiting = theMessageQueue.pollMessage()) != null) {
            resend.addLast(waiting);
        }
        for (Message message : resend) {
            if (theMessageQueue.queue(message) != OutboundMessageQueue.QueueResult.ACCEPTED) {
                closeSessionOnQueueOverflow(state, theMessageQueue, message);
                return;
            }
        }
        state.queueForProcessing(this);
    }

    /**
     * Tries to make room in a full queue, for the message to be queued again. This class has no
     * way to make room; subclasses that can, such as by conflation, override it.
     *
     * @param state the multiplexer's state
     * @param messageQueue the queue
     * @param message the message that did not fit
     * @return true if the queue is no longer over its limit
     */
    protected boolean recoverFromOverflow(MultiplexerState state, OutboundMessageQueue messageQueue, Message message) {
        return false;
    }

    /**
     * Unregisters and closes the owner because its queue is full.
     *
     * @param state the multiplexer's state
     * @param messageQueue the queue
     * @param message the message that did not fit
     */
    protected void closeSessionOnQueueOverflow(
        MultiplexerState state,
        OutboundMessageQueue messageQueue,
        Message message) {
        if (!isCloseInitiated) {
            LOG.warn("{}: outbound queue of {} messages is full, closing", this, messageQueue.size());
        }
        unregister(state);
        closeOwner(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
    }

    private void closeOwner(ClientCloseReason reason) {
        if (!isCloseInitiated) {
            isCloseInitiated = true;
            dispatchInNonMultiplexerThread(() -> theClientCallbacks.close(reason, null));
        }
    }

    /**
     * @return the longest time in milliseconds the channel may be unable to send before the
     *         owner is closed as unresponsive
     */
    protected int getNetworkPushTimeout() {
        return DEFAULT_NETWORK_PUSH_TIMEOUT;
    }

    @Override
    public void process(MultiplexerState state, long now) {
        final MessageChannel channel = theMessageChannel;
        if (channel == null || theMessageQueue.isEmpty()) {
            return;
        }
        if (channel.prepareToSend()) {
            theBusySince = -1;
            channel.sendMessages(state, this, now, this);
        }
        else if (theBusySince < 0) {
            theBusySince = now;
        }
        else if (now - theBusySince > getNetworkPushTimeout()) {
            LOG.warn("{}: unable to send for {} ms, closing", this, now - theBusySince);
            unregister(state);
            closeOwner(ClientCloseReason.CLIENT_UNRESPONSIVE);
        }
    }

    @Override
    public boolean delaySend(int thresholdBytes) {
        return theMessageQueue.getQueuedBytes() < thresholdBytes;
    }

    @Override
    public Message peekMessage() {
        return theMessageQueue.peekMessage();
    }

    @Override
    public Message pollMessage() {
        final Message message = theMessageQueue.pollMessage();
        if (message != null) {
            if (theRecoveryBufferSize > 0) {
                if (theSent.size() == theRecoveryBufferSize) {
                    theSent.pollFirst();
                }
                theSent.addLast(message);
            }
            theSentCount++;
            updateAvailableSequence();
            if (message instanceof TopicMessage topicMessage) {
                topicMessage.getTopic().onWriteMessage(
                    topicMessage.getValueOrDelta().length, topicMessage.getContent().length);
            }
        }
        return message;
    }

    private void updateAvailableSequence() {
        theAvailableSequence = (int) (theSentCount - theSent.size() + 1);
    }

    @Override
    public final int getAvailableSequence() {
        return theAvailableSequence;
    }

    @Override
    public void messageSendComplete(
        MultiplexerState multiplexerState,
        SendResult result,
        int messageCount,
        int billedMessageCount,
        int bytesWritten,
        long writeTime) {
        if (result == SendResult.MESSAGES_PENDING) {
            multiplexerState.queueForProcessing(this);
        }
    }

    @Override
    public void onWriteAvailable() {
        enqueueEvent(state -> state.queueForProcessing(this));
    }

    /**
     * Once unregistered, the multiplexer may no longer process the client, so the channel is sent
     * to directly until what was queued before the unregistration is written.
     */
    @Override
    public void onChannelReadyToSend() {
        enqueueEvent(state -> {
            if (isUnregistered) {
                process(state, SystemTime.currentTimeMillis());
            }
            else {
                state.queueForProcessing(this);
            }
        });
    }

    @Override
    public void onCloseInitiated() {
        isCloseInitiated = true;
    }

    @Override
    public void closeMessageChannelAndUnregister(Runnable onComplete) {
        enqueueEvent(state -> {
            final MessageChannel channel = theMessageChannel;
            if (channel != null) {
                theMessageChannel = null;
                channel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            }
            unregister(state);
            onComplete.run();
        });
    }

    @Override
    public void diagnosticReport(Record<SessionFields> record) {
        record.set(SessionFields.ID, theIdentity);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + theIdentity + "]";
    }
}
