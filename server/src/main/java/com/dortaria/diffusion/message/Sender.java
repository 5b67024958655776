package com.dortaria.diffusion.message;

/**
 * Sends messages to one destination, such as a session.
 */
@FunctionalInterface
public interface Sender {

    /**
     * Sends a message.
     *
     * @param message the message
     */
    void send(Message message);
}
