package com.dortaria.diffusion.client.features.control.clients;

/**
 * A policy for the queue of messages to a session.
 */
public interface MessageQueuePolicy {
}
