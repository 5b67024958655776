package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

/**
 * A multiplexer client with a message queue, seen from outside the multiplexer. Its operations
 * are queued as events on the multiplexer, which is also where its message channel runs tasks.
 */
public interface MessageQueueMultiplexerClient extends MessageChannelMultiplexerClient {

    /**
     * Records that the owner has begun to close, so queue overflows no longer close it again.
     */
    void onCloseInitiated();

    /**
     * Closes the message channel, if any, and unregisters the client.
     *
     * @param onComplete run in the multiplexer thread when done
     */
    void closeMessageChannelAndUnregister(Runnable onComplete);

    /**
     * Runs a task outside the multiplexer thread.
     *
     * @param runnable the task
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);

    /**
     * @return the sequence number of the earliest sent message that can still be sent again
     *         after a reconnection; one more than the last sent if none is kept
     */
    int getAvailableSequence();
}
