package com.dortaria.diffusion.message;

/**
 * Takes the messages parsed from an inbound request.
 */
@FunctionalInterface
public interface MessageConsumer {

    /**
     * Called for each message received, in order.
     *
     * @param message the message
     */
    void messageReceived(Message message);
}
